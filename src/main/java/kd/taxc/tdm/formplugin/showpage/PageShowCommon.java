/*
 * Extends the inherited page utilities with two static helpers. Each one builds a show parameter,
 * sets its open style's show type, copies any custom parameters onto it and passes it to the given
 * view's showForm.
 */
package kd.taxc.tdm.formplugin.showpage;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * 打开单据、列表：在基础模块的页面工具之上，补充本应用用到的方法
 */
public class PageShowCommon extends kd.taxc.bdtaxr.common.util.showpage.PageShowCommon {

    /**
     * 以指定状态打开单据；pk 为空时新建
     */
    public static void showBill(ShowType showType, String formId, Long pk, IFormView view, Map<String, Object> customParams, BillOperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.getOpenStyle().setShowType(showType);
        // A null map adds no custom parameters; otherwise each entry is set under its own key.
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        parameter.setBillStatus(status);
        view.showForm(parameter);
    }

    /**
     * 打开单据列表
     */
    public static void showBillList(ShowType showType, String formId, IFormView view, Map<String, Object> customParams) {
        // The list parameter comes from the platform helper rather than a constructor, with the
        // same fixed arguments for every caller.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, false, 0, true);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        view.showForm(parameter);
    }
}
