/*
 * After a "deleterow" operation, this list removes the selected tdm_solidwaste_tp record together
 * with the tdm_solidwaste_info_tp rows that share its org and month, inside one transaction, and
 * then reloads the list. Clicking a row's month hyperlink opens the tcret_solid_waste_add form in
 * a new main tab. That form receives the row's org id, month and primary key, plus the status
 * "temporarystorage". When that form closes, the "SOLIDWASTE_ADD_TP_CLOSE" callback id routes
 * control to closedCallBack, which refreshes the list so that changes made there show up.
 */
package kd.taxc.tdm.formplugin.pollution;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang.StringUtils;

public class SolidWasteTpListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("deleterow".equals(args.getOperateKey())){
            String operateKey = args.getOperateKey();
            if (StringUtils.equals("deleterow", operateKey)) {
                BillList list = (BillList) this.getControl("billlistap");
                //得到选中行信息
                ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
                Long pkid = (Long) listSelectedRow.getPrimaryKeyValue();
                // The head record is loaded before any delete, because its org and month are the
                // keys for the detail rows and cannot be read once it is gone.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkid, "tdm_solidwaste_tp");
                // Both deletes run in one required transaction, so if the detail delete fails,
                // markRollback also undoes the head delete and the failure is rethrown wrapped in
                // a RuntimeException.
                try (TXHandle handle = TX.required()) {
                    try {
                        DeleteServiceHelper.delete("tdm_solidwaste_tp", new QFilter[]{new QFilter("id", "=", pkid)});
                        DeleteServiceHelper.delete("tdm_solidwaste_info_tp", new QFilter[]{
                                new QFilter("org", "=", ((DynamicObject) dynamicObject.get("org")).getLong("id")),
                                new QFilter("month", "=", dynamicObject.get("month"))});
                    }catch (Exception e) {
                        handle.markRollback();
                        throw new RuntimeException(e);
                    }
                }
                // The refresh runs after the transaction block has closed, so the list is reloaded
                // only once both deletes have gone through.
                list.refresh();
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink action is cancelled for every field, so clicking any field other
        // than month does nothing.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        if ("month".equals(fieldName)){
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            //得到选中行信息
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            //得到主键值
            Long pkid = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            // Only org and month are loaded, since those are the only values passed to the opened
            // form.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tdm_solidwaste_tp", "org,month",
                    new QFilter[]{new QFilter("id",
                            "=",pkid)});
            DynamicObject org = dynamicObject.getDynamicObject("org");
            Map<String, Object> customParams = new HashMap(32);
            FormShowParameter param = new FormShowParameter();
            param.setFormId("tcret_solid_waste_add");
            customParams.put("status", "temporarystorage");
            // The org is passed as its numeric id rather than as the loaded object.
            customParams.put("orgid",org.getLong("id"));
            customParams.put("month",dynamicObject.get("month"));
            customParams.put("pkid",pkid);
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // This action id must match the one checked in closedCallBack, or the list will not
            // refresh when the form closes.
            CloseCallBack closeCallBack = new CloseCallBack(this,"SOLIDWASTE_ADD_TP_CLOSE");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if ("SOLIDWASTE_ADD_TP_CLOSE".equals(event.getActionId())){
            BillList billList = (BillList)this.getView().getControl("billlistap");
            billList.refresh();
        }
    }
}
