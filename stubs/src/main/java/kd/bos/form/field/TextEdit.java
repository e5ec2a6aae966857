// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.Host;

/** A text or number field's editor. */
public class TextEdit extends Control {
    public TextEdit(String key, IFormView view) {
        super(key, view);
    }

    /** The host fires clicks on every plugin of the view: registering only names the field. */
    public void addClickListener(ClickListener listener) {
    }

    public void setMustInput(boolean mustInput) {
        Host.log("mustinput: " + getKey() + " " + mustInput);
    }

    public void setCaption(LocaleString caption) {
        Host.log("caption: " + getKey() + " " + caption);
    }
}
