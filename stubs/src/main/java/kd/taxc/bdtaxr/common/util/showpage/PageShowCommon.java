// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/** Opens forms for the calling view. */
public class PageShowCommon {
    /** A bill, new or the record pk, with the custom params; closing it calls the plugin back with the form id. */
    public static void showBill(ShowType showType, String formId, Object pkId, IFormView view, Map<String, Object> customParams,
                                OperationStatus status, IFormPlugin plugin) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setStatus(status);
        p.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            customParams.forEach(p::setCustomParam);
        }
        if (plugin != null) {
            p.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        view.showForm(p);
    }

    /** A form with the params; closing it calls the plugin back with the form id. */
    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> params, IFormPlugin plugin) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(showType);
        if (params != null) {
            params.forEach(p::setCustomParam);
        }
        p.setCloseCallBack(new CloseCallBack(plugin, formId));
        view.showForm(p);
    }
}
