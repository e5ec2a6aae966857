/*
 * A list of temporarily stored air and water pollution collection records. Deleting a row also
 * deletes the "tdm_pollute_airwater_tp" detail records for the same org and month in one
 * transaction, and then the list refreshes. Clicking a row's month opens "tcret_airwater_add" in a
 * new tab in temporary-storage status, passing the row's org, month, id and type. Closing that
 * form refreshes this list.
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 *
 * 大气水污染采集暂存信息
 *
 */
public class AirWaterPollutionTpListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if ("deleterow".equals(args.getOperateKey())) {
			String operateKey = args.getOperateKey();
			if (StringUtils.equals("deleterow", operateKey)) {
				BillList list = (BillList) this.getControl("billlistap");
				ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
				// The primary key is cast to Long. The record is loaded before anything is deleted
				// because its org and month are needed to find the detail records once the head
				// row is gone.
				Long pkid = (Long) listSelectedRow.getPrimaryKeyValue();
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkid, "tdm_airwater_tp");

				//在事务中删除暂存记录及同组织、同月份的暂存明细
				TXHandle handle = TX.required();
				try {
					DeleteServiceHelper.delete("tdm_airwater_tp", new QFilter[]{new QFilter("id", "=", pkid)});
					DeleteServiceHelper.delete("tdm_pollute_airwater_tp", new QFilter[]{new QFilter("org", "=", ((DynamicObject) dynamicObject.get("org")).getLong("id")),
							new QFilter("month", "=", dynamicObject.get("month"))});
				}catch (Exception ex){
					handle.markRollback();
					throw new RuntimeException(ex);
				}finally {
					if (handle != null) {
						handle.close();
					}
				}
				// The list is refreshed only when both deletes completed without an exception.
				list.refresh();
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Default link handling is cancelled, so only a click on the month column opens anything.
		args.setCancel(true);
		String fieldName = args.getFieldName();
		//点击月份
		if("month".equals(fieldName)){
			BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
			ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
			Long pkid = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("tdm_airwater_tp", "org,month,type", new QFilter[]{new QFilter("id","=",pkid)});
			Map<String, Object> customParams = new HashMap(32);
			// If the temporary record no longer exists, nothing opens.
			if (dynamicObject==null){
				return;
			}
			FormShowParameter param = new FormShowParameter();
			param.setFormId("tcret_airwater_add");
			customParams.put("status", "temporarystorage");
			// "org" comes back from queryOne as the org's id, so it is read as a long and passed
			// as "orgid".
			customParams.put("orgid", dynamicObject.getLong("org"));
			customParams.put("month",dynamicObject.get("month"));
			customParams.put("pkid", pkid);
			customParams.put("type",dynamicObject.getString("type"));
			param.setCustomParams(customParams);
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			//页面关闭回调事件
			CloseCallBack closeCallBack = new CloseCallBack(this, "AIRWATER_ADD_TP_CLOSE");
			param.setCloseCallBack(closeCallBack);
			getView().showForm(param);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// Only the close of the form opened from the month link refreshes this list.
		if("AIRWATER_ADD_TP_CLOSE".equals(event.getActionId())){
			BillList billList = (BillList) this.getView().getControl("billlistap");
			billList.refresh();
		}
	}

}
