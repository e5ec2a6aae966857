// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.field;

import kd.bos.form.IFormView;

/** An org field's editor. */
public class OrgEdit extends BasedataEdit {
    public OrgEdit(String key, IFormView view) {
        super(key, view);
    }
}
