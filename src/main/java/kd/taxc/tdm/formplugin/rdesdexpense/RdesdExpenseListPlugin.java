/*
 * Adds one toolbar action to the expense ledger list. After the whlx operation runs, it opens the
 * list of expense types (tpo_rdesd_expense_type) in a new main tab.
 */
package kd.taxc.tdm.formplugin.rdesdexpense;

import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 费用台账基础管理 - 列表插件
 */
public class RdesdExpenseListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        if ("whlx".equals(operateKey)){
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            // The list is opened without lookup mode or multi-select, so it is for maintaining
            // types, not for picking one.
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("tpo_rdesd_expense_type", false, 0,false);
            showParameter.setOpenStyle(openStyle);
            getView().showForm(showParameter);
        }
    }
}
