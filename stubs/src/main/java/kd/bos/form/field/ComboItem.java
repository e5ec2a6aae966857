// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a combo field: caption and value. */
public class ComboItem {
    private LocaleString caption;
    private String value;
    private String id;

    public ComboItem() {
    }

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return value + " " + caption;
    }
}
