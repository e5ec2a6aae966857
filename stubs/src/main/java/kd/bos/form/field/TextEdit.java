// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.host.Host;

/** A text or number field's editor. */
public class TextEdit extends Control {
    public TextEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setCaption(LocaleString caption) {
        Host.log("caption: " + getKey() + " " + caption);
    }
}
