// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void setEnable(Boolean value, String... keys);

    void setVisible(Boolean value, String... keys);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    OperationResult invokeOperation(String operateKey);

    IFormView getParentView();

    void close();
}
