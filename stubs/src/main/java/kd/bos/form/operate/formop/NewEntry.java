// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.operate.formop;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

/** The operation that adds an entry row. */
public class NewEntry extends FormOperate {
    public NewEntry(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
