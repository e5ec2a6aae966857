/*
 * A list page for air and water pollution collection records. A static map turns a record's
 * template code into the modal form shown when its bill number is clicked. The batch-new,
 * bill-number and attach actions each open a form with the same close callback id. On that
 * callback, closedCallBack refreshes the list and releases any lock whose id is cached under
 * "id_lock". filterContainerInit presets the org and month filters from the caller's parameters,
 * and a wrapped data provider writes each row's attachment count into "maindataid".
 */
package kd.taxc.tdm.formplugin.pollution;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.formplugin.helper.DefaultMutexHelper;
import kd.taxc.tdm.common.util.PermissionUtils;

/**
 *
 * 大气和水污染采集数据维护
 *
 */
public class AirWaterPollutionBillListPlugin extends AbstractListPlugin  {

	private static final String DAQI_WURAN_TANCHUANG_ENVENT = "daqi_wuran_tanchuang_envent";

	/**
	 * Keys are the "templatefrom" values stored on a record, and values are form ids. A code
	 * missing from the map gives a null form id when the bill number is clicked.
	 */
	private static final Map<String, String> DAQI_TANCHUANG = new HashMap<>();

	private static final String TDM_POLLUTION_AIR_WATER = "tdm_pollution_air_water";

	static{
		DAQI_TANCHUANG.put("1", "tcret_one_jcjsf_tc");
		DAQI_TANCHUANG.put("2", "tcret_two_cpwxsf_tc");
		DAQI_TANCHUANG.put("3", "tcret_third_wlhsf_tc");
		DAQI_TANCHUANG.put("4", "tcret_fourth_psd_tc");
		DAQI_TANCHUANG.put("5", "tcret_five_qc_tc");
		DAQI_TANCHUANG.put("6", "tcret_six_sgpfyc_tc");
	}


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("edittemporary");
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object org = customParams.get("orgid");
		// Defaults are set only when the caller passed "orgid". The org name column gets that
		// value as text, and the month column gets the range from "skssqq" to "skssqz".
		if(org!=null){
			List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
			for (FilterColumn filterColumn : filterColumnList) {
				if(filterColumn.getFieldName().equals("org.name")&&filterColumn instanceof CommonFilterColumn){
					filterColumn.setDefaultValue(org.toString());
					// A column matched as the org name column is not checked against "month".
					continue;
				}
				if(filterColumn.getFieldName().equals("month")){
					filterColumn.setDefaultValues(new Object[]{customParams.get("skssqq"),customParams.get("skssqz")});
				}
			}
		}
	}

	public void itemClick(ItemClickEvent evt) {
		String operateName = ResManager.loadKDString("新增", "AirWaterPollutionBillListPlugin_0", "taxc-tdm-formplugin", new Object[0]);
		if ("batchnew".equals(evt.getItemKey())) {
			// Without this permission item the user sees an error naming the page caption and the
			// operation, and nothing opens.
			if (!PermissionUtils.hasSpecificPerm(getView(), "47156aff000000ac")) {//大气和水污染采集的新增权限
				getView()
						.showErrorNotification(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "AirWaterPollutionBillListPlugin_2", "taxc-tdm-formplugin", new Object[0]),
								getView().getFormShowParameter().getCaption(), operateName));
				return;
			}
			ControlFilter controlFilter = this.getControlFilters().getFilters().get("org.id");
			// The new form gets a preset org only when the list is filtered by exactly one org. No
			// org filter, or several selected orgs, leaves "orgid" unset.
			List<Object> value =controlFilter!=null ? controlFilter.getValue() : null;
			FormShowParameter param = new FormShowParameter();
			Map<String, Object> customParams = new HashMap<>();
			param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			param.setFormId("tcret_airwater_add");
			customParams.put("status", "batchnew");
			if(value!=null && value.size()==1){
				customParams.put("orgid", value.get(0));
			}
			String appId = getView().getFormShowParameter().getAppId();
			String billFormId = (String) getView().getFormShowParameter().getCustomParams().get("billFormId");
			String operateDescription = ResManager.loadKDString("大气和水污染采集新增页面打开成功", "AirWaterPollutionBillListPlugin_1", "taxc-tdm-formplugin", new Object[0]);
			// The app's tax name, the bill form id from the page's custom params, and the
			// localized operation name and description are passed to OperatorDialogUtils before
			// the form is shown.
			OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), billFormId, operateName, operateDescription);
			//回调事件
			CloseCallBack closeCallBack = new CloseCallBack(this,DAQI_WURAN_TANCHUANG_ENVENT);
			param.setCloseCallBack(closeCallBack);
			param.setCustomParams(customParams);
			getView().showForm(param);
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The platform's default link handling is cancelled for every field. Only a bill number
		// click opens anything, and clicks on other fields do nothing.
		args.setCancel(true);
		String fieldName = args.getFieldName();
		//点击单据编号
		if("billno".equals(fieldName)){
			BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
			ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
			Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
			FormShowParameter param = new FormShowParameter();
			Map<String, Object> customParams = new HashMap<>();
			// Only "templatefrom" is read for the clicked record. If the record no longer exists,
			// no lock is taken and no form opens.
			DynamicObject dynamicObject = QueryServiceHelper.queryOne(TDM_POLLUTION_AIR_WATER, "templatefrom", new QFilter[]{new QFilter("id","=",primaryKeyValue)});
			if(dynamicObject != null) {
				// A lock keyed by the record id is taken before the modal opens. closedCallBack
				// releases the lock whose id it finds under "id_lock" in the page cache.
				DefaultMutexHelper.requireLock(String.valueOf(primaryKeyValue), TDM_POLLUTION_AIR_WATER, this.getView());
				// For example, a record with templatefrom "3" opens "tcret_third_wlhsf_tc" and
				// receives its id as "pkmainid".
				param.setFormId(DAQI_TANCHUANG.get(dynamicObject.getString("templatefrom")));
				customParams.put("pkmainid",primaryKeyValue);
				param.setCustomParams(customParams);
				param.getOpenStyle().setShowType(ShowType.Modal);
				//弹窗关闭回调事件
				CloseCallBack closeCallBack = new CloseCallBack(this, DAQI_WURAN_TANCHUANG_ENVENT);
				param.setCloseCallBack(closeCallBack);
				getView().showForm(param);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		// The batch-new, bill-number and attach forms share this action id. Closing any of them
		// refreshes the list and releases a cached lock if one exists.
		if(DAQI_WURAN_TANCHUANG_ENVENT.equals(event.getActionId())){
			BillList billList = (BillList) this.getView().getControl("billlistap");
			billList.refresh();
			String lockId = this.getPageCache().get("id_lock");
			// A missing or empty cache entry means no lock is released.
			if(!StringUtils.isEmpty(lockId)){
				DefaultMutexHelper.releaseLock(lockId, TDM_POLLUTION_AIR_WATER);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		if("attach".equals(args.getOperateKey())){
			String operateKey = args.getOperateKey();
			if (StringUtils.equals("attach", operateKey)) {
				// The attachment form is opened for the list's current row. It receives that row's
				// primary key as "pkid" and the fixed type "airwater".
				BillList list = (BillList) this.getControl("billlistap");
				ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
				Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
				FormShowParameter param = new FormShowParameter();
				Map<String, Object> customParams = new HashMap<>();
				param.getOpenStyle().setShowType(ShowType.Modal);
				param.setFormId("tdm_airwater_attach");
				customParams.put("pkid", primaryKeyValue);
				customParams.put("type", "airwater");
				param.setCustomParams(customParams);
				//回调事件
				CloseCallBack closeCallBack = new CloseCallBack(this, DAQI_WURAN_TANCHUANG_ENVENT);
				param.setCloseCallBack(closeCallBack);
				getView().showForm(param);
			}
		}else if("edittemporary".equals(args.getOperateKey())){
				// Opens a 1000 by 600 modal list of "tdm_airwater_tp" temporary-storage records.
				// It has no close callback, so this list is not refreshed when that modal closes.
				ListShowParameter showParameter = new ListShowParameter();
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setFormId("bos_listf7");
				showParameter.setBillFormId("tdm_airwater_tp");
				StyleCss styleCss = new StyleCss();
				styleCss.setHeight("600");
				styleCss.setWidth("1000");
				showParameter.getOpenStyle().setInlineStyleCss(styleCss);
			    getView().showForm(showParameter);
			    String operateName = ResManager.loadKDString("编辑暂存信息", "AirWaterPollutionBillListPlugin_3", "taxc-tdm-formplugin", new Object[0]);
				String operateDescription = ResManager.loadKDString("打开大气水污染采集暂存信息页面成功。", "AirWaterPollutionBillListPlugin_4", "taxc-tdm-formplugin", new Object[0]);
				OperatorDialogUtils.operateDialog("ccxws", "tdm_pollution_air_water", operateName, operateDescription);
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The default provider is wrapped so that each page of rows gets "maindataid" overwritten
		// by its attachment count before display.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection data = super.getData(start, limit);
				// Rows are rewritten only when the page is non-empty and its first row carries
				// both properties. For example, a row with three attachments shows 3 and a row
				// with none shows 0.
				if (CollectionUtils.isNotEmpty(data) && data.get(0).containsProperty("attachmentfield") && data.get(0).containsProperty("maindataid")) {
					for (DynamicObject taxItem:data){
						DynamicObjectCollection attachmentFields = taxItem.getDynamicObjectCollection("attachmentfield");
						if(attachmentFields.size()>0){
							taxItem.set("maindataid",attachmentFields.size());
						}else {
							taxItem.set("maindataid",0);
						}
					}
				}
				return data;
			}
		});
	}
}
