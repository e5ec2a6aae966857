// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.operate;

import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, IFormView view) {
        super(operateKey, view);
    }
}
