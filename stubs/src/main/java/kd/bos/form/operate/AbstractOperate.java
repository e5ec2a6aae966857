// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/** The operation a form invokes: its key and the option handed to the pipeline. */
public abstract class AbstractOperate {
    private final String operateKey;
    private final IFormView view;
    private final OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey, IFormView view) {
        this.operateKey = operateKey;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }
}
