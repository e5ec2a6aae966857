// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Declares the view a plugin works through: its model, show parameter, controls, page cache,
 * parent view, notifications, confirms and operations; this stub gives no bodies, so all behaviour
 * comes from the class implementing it.
 */
public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void setEnable(Boolean value, String... keys);

    void setEnable(Boolean value, int row, String... keys);

    void setVisible(Boolean value, String... keys);

    void showFieldTip(FieldTip fieldTip);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    OperationResult invokeOperation(String operateKey);

    IFormView getParentView();

    void close();

    IPageCache getPageCache();

    <T> T getService(Class<T> serviceClass);

    String getEntityId();

    void setStatus(OperationStatus status);

    void updateView();

    void updateView(String key);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customVaule);

    void showOperationResult(OperationResult result);

    void showOperationResult(OperationResult result, String operateName);

    void returnDataToParent(Object data);

    void setReturnData(Object data);

    void openUrl(String url);

    void updateControlMetadata(String key, Map<String, Object> config);
}
