// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.list.column;

/** A list column: the field it shows. */
public abstract class AbstractColumnDesc {
    private final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
