// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.IFormView;
import kd.bos.host.FormView;

/** A multi-select combo field's editor: its value is the selected items joined by commas. */
public class MulComboEdit extends ComboEdit {
    public MulComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public IDataEntityProperty getProperty() {
        return ((FormView) getView()).getModel().property(getKey());
    }
}
