// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.dataentity.entity;

/** Multilingual text: the stand-in has one language. */
public class LocaleString {
    private String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public void setLocaleValue(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
