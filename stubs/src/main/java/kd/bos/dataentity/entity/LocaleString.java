// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.dataentity.entity;

/** A text in the current language. */
public class LocaleString {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
