// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.field;

import kd.bos.form.IFormView;

/** A decimal field's editor. */
public class DecimalEdit extends TextEdit {
    public DecimalEdit(String key, IFormView view) {
        super(key, view);
    }
}
