/*
 * Drives the property tax source list page: toolbar operations open the territorial management
 * list or the rental information list, disable selected records, and sync asset data once the
 * platform reports the operation's result. Territorial management works in two steps.
 * loadFcsApanage opens a selection list with a close callback, and closedCallBack then passes the
 * chosen record to updateFcsApanage. Disabling also works in two steps. Records linked to a land
 * tax source trigger a confirmation dialog that carries the selected ids, and confirmCallBack
 * disables them only after the user answers Yes. Every path reads the current selection from the
 * list control "billlistap".
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper;
import kd.taxc.tdm.formplugin.showpage.PageShowCommon;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

public class FcsSourceInfoPlugin extends AbstractListPlugin {

    private static final String INFO_QUERY = "hireinfoquery";
    private static final String FCS_APANAGE = "fcsapanage";// 房产属地管理
    private static final String FCS_FCCZXXCX = "fcsfcczxxcx";// 房产出租信息查询
    /**
     * Operate key that opens the territorial management selection list; FCS_FCCZXXCX opens the
     * rental information list.
     */
    private static final String FCS_FCSDGL = "fcsfcsdgl";
    private static final String ORG = "org";
    private static final String TOOL_BAR = "toolbarap";
    private static final String TPO_FCS_APANAGE_ENTITY = "tpo_tcret_fcs_apanage";
    private static final String TDM_FCS_HIRE_INFO_ENTITY = "tdm_house_rental_info";
    private static final String TDM_FCS_BASIC_INFO_ENTITY = "tdm_fcs_basic_info";
    /**
     * Tax category key passed to TaxTimePointUtils when turning a territorial management record
     * into payment period settings.
     */
    public static final String FCS_PRICE = "fcs_price";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(TOOL_BAR);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        BillList billlist = this.getControl("billlistap");
        // The selection is read before the operate key is checked because only the disable branch
        // uses it, both to load records and to build the id list for the confirmation.
        ListSelectedRowCollection list = billlist.getSelectedRows();

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Each branch runs only when the operation itself reported success.
        if (FCS_FCSDGL.equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            loadFcsApanage();
        }else if(FCS_FCCZXXCX.equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            loadFcsHireInfo();
        }else if("disableconfirm".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            DynamicObject[] dynamicObjects = FcsTdsTaxsourceServiceHelper.findFcsTaxsource(list.getPrimaryKeyValues());
            // Collects the numbers of records linked to a land tax source, since disabling them
            // changes the land value apportioned to the property.
            List<String> numbers = Arrays.stream(dynamicObjects).filter(item->item.getDynamicObject("landtaxsource")!=null)
                    .map(item->item.getString("number")).collect(Collectors.toList());
            if(numbers.size()>0){
                String msg = String.format(ResManager.loadKDString("房产编号%s已关联土地税源信息，禁用状态将影响房产基础信息应摊入土地价值计算结果。", "FcsSourceInfoPlugin_6", "taxc-tdm-formplugin", new Object[0]),String.join(",", numbers));
                List<String> ids = Arrays.stream(list.getPrimaryKeyValues()).map(String::valueOf).collect(Collectors.toList());
                // The comma-joined ids of every selected row, linked or not, travel as the
                // dialog's custom value so confirmCallBack can reload them; e.g. rows 101 and 102
                // give "101,102".
                getView().showConfirm(msg, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("disableconfirm"),null,String.join(",", ids));
            }
            // Only unlinked records are disabled now; linked ones keep their enable value until
            // the user confirms.
            Arrays.stream(dynamicObjects).filter(item->item.getDynamicObject("landtaxsource")==null).forEach(d -> d.set("enable", "0"));
            // All loaded records are saved, including linked ones that were left unchanged.
            Object[] objects = SaveServiceHelper.save(dynamicObjects);
            billlist.refresh();
            // The success notice is shown only when nothing was linked; otherwise the user still
            // has to answer the confirmation.
            if (objects.length > 0 && numbers.size() == 0) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("禁用成功。", "FcsSourceInfoPlugin_7", "taxc-tdm-formplugin", new Object[0]));
            }
        }
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("sycnassetdata".equals(operateKey) && operationResult != null) {
            // Only the keys the operation processed successfully are synced, and the notice
            // appears only when there is at least one.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                FcsTdsTaxsourceServiceHelper.sycnAssetdata(successPkIds);
                getView().showSuccessNotification(ResManager.loadKDString("同步成功。", "FcsSourceInfoPlugin_8", "taxc-tdm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Any field whose name starts with "landtaxsource" is handled here: the default link
        // action is cancelled and the linked land tax source bill opens in edit mode in a new main
        // tab.
        if(args.getFieldName().startsWith("landtaxsource")){
            args.setCancel(true);
            BillList list = this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            Long pkv = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
            String billnum = list.getEntityId();
            DynamicObject doc = BusinessDataServiceHelper.loadSingle(pkv, billnum);
            long refPkId = doc.getLong("landtaxsource_id");
            // A zero id means no land tax source is linked, so nothing opens.
            if(refPkId>0) {
                PageShowCommon.showBill(ShowType.MainNewTabPage, "tdm_tds_basic_info", refPkId,getView(),null, BillOperationStatus.EDIT);
            }
        }
        super.billListHyperLinkClick(args);
    }

    private void loadFcsHireInfo() {
        BillList list = this.getControl("billlistap");
        if (CollectionUtils.isEmpty(list.getSelectedRows())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请至少选择一条数据。", "FcsSourceInfoPlugin_0", "taxc-tdm-formplugin", new Object[0]));
            return;
        }
        // At least one row is selected at this point, so the rental list receives a non-empty
        // organization filter.
        openFcsHireInfoBill(list.getSelectedRows());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        // An empty or missing return means the selection list closed without a choice, and nothing
        // is updated.
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        if (FCS_APANAGE.equals(actionId)) {
            updateFcsApanage(returnData);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Acts only on the dialog opened from afterDoOperation, and only on Yes; No leaves linked
        // records enabled.
        if ("disableconfirm".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String ids = messageBoxClosedEvent.getCustomVaule();
            // Rebuilds the ids from the custom value, e.g. "101,102" becomes [101, 102].
            List<Long> idlist = Arrays.stream(ids.split(",")).map(Long::parseLong).collect(Collectors.toList());
            DynamicObject[] dynamicObjects = FcsTdsTaxsourceServiceHelper.findFcsTaxsource(idlist.toArray());
            // Every reloaded record is disabled here, including the unlinked ones already disabled
            // in afterDoOperation.
            Arrays.stream(dynamicObjects).forEach(d -> d.set("enable", "0"));
            SaveServiceHelper.save(dynamicObjects);
            BillList billlist = this.getControl("billlistap");
            billlist.refresh();
            getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "FcsSourceInfoPlugin_7", "taxc-tdm-formplugin", new Object[0]));
        }
    }



    private void loadFcsApanage() {
        BillList list = this.getControl("billlistap");
        if (CollectionUtils.isEmpty(list.getSelectedRows())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请至少选择一条数据。", "FcsSourceInfoPlugin_0", "taxc-tdm-formplugin", new Object[0]));
            return;
        }
        String appId = getView().getFormShowParameter().getAppId();
        String operateName = ResManager.loadKDString("房产属地管理", "FcsSourceInfoPlugin_1", "taxc-tdm-formplugin", new Object[0]);
        String operateDescription = ResManager.loadKDString("房产属地管理列表页面打开成功", "FcsSourceInfoPlugin_2", "taxc-tdm-formplugin", new Object[0]);
        // Logs the opening of the territorial management list before the list is shown.
        OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), TDM_FCS_BASIC_INFO_ENTITY, operateName, operateDescription);
        ListShowParameter parameter = ShowFormHelper.createShowListForm(TPO_FCS_APANAGE_ENTITY, false, 2);
        parameter.setCaption(ResManager.loadKDString("房产属地管理列表", "FcsSourceInfoPlugin_3", "taxc-tdm-formplugin", new Object[0]));
        // The FCS_APANAGE action id lets closedCallBack tell this list's return apart and route it
        // to updateFcsApanage.
        parameter.setCloseCallBack(new CloseCallBack(this, FCS_APANAGE));
        getView().showForm(parameter);
    }

    private void updateFcsApanage(ListSelectedRowCollection returnData) {
        // Only the first returned row is used, even if several are returned.
        ListSelectedRow row = returnData.get(0);
        Long fcsApanage = (Long) row.getPrimaryKeyValue();
        String selectFields = "fcsbyhirelimit,fcsbypricelimit,declarebymonth,declarebyseason,declarebyhalfyear,declarebyyeartype,declarebyyearlimit";
        DynamicObject apanage = QueryServiceHelper.queryOne(TPO_FCS_APANAGE_ENTITY, selectFields,
                new QFilter[]{new QFilter("id", "=", fcsApanage)});
        // Turns the record's limit and declaration period flags into a map read below through the
        // keys "limit", "taxtimepoint" and "endMonth".
        Map<String, String> taxTimeData = TaxTimePointUtils.getTaxTimeData(FCS_PRICE, apanage);
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The records are reloaded from the list's selection at the moment the callback runs.
        DynamicObject[] fcsBasicInfos = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(TDM_FCS_BASIC_INFO_ENTITY));
        for (DynamicObject o : fcsBasicInfos) {
            String  appId = getView().getFormShowParameter().getAppId();
            String number = (String) o.get("number");
            String operateName = String.format(ResManager.loadKDString("确定", "FcsSourceInfoPlugin_4", "taxc-tdm-formplugin", new Object[0]));
            String operateDescription = String.format(ResManager.loadKDString("房产编号%s,更改房产属地管理信息成功", "FcsSourceInfoPlugin_5", "taxc-tdm-formplugin", new Object[0]), number);
            // Writes one operation log entry per property number.
            OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), TPO_FCS_APANAGE_ENTITY, operateName, operateDescription);
            o.set("basedatafield", fcsApanage);
            o.set("taxpaylimit", taxTimeData.get("limit"));
            o.set("taxtimepoint", taxTimeData.get("taxtimepoint"));
            // The tax time point picks fixed months: halfyearbefore gives 6 and 12, seasonbefore
            // gives 3, 6, 9 and 12, yearbefore copies endMonth, and yearafter gives 1. Any other
            // value leaves these month fields as they were.
            if ("halfyearbefore".equals(taxTimeData.get("taxtimepoint"))) {
                o.set("firsthalfmonth", "6");
                o.set("secondhalfmonth", "12");
            } else if ("seasonbefore".equals(taxTimeData.get("taxtimepoint"))) {
                o.set("firstquartermonth", "3");
                o.set("secondquartermonth", "6");
                o.set("thirdquartermonth", "9");
                o.set("fourthquartermonth", "12");
            } else if ("yearbefore".equals(taxTimeData.get("taxtimepoint"))) {
                o.set("endmonth", taxTimeData.get("endMonth"));
            } else if ("yearafter".equals(taxTimeData.get("taxtimepoint"))) {
                o.set("aftermonth", "1");
            }
        }
        // All records are saved in one call, then the list is refreshed to show the new
        // territorial management values.
        SaveServiceHelper.save(fcsBasicInfos);
        billList.refresh();
    }

    private void openFcsHireInfoBill(ListSelectedRowCollection selectedRows) {
        DynamicObject[] fcsBasicInfos = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(TDM_FCS_BASIC_INFO_ENTITY));
        // Reads the organization id of each selected record; duplicates are kept, so two records
        // in organization 10 and one in 20 give "10,10,20".
        List<String> orgList = Arrays.stream(fcsBasicInfos).map(d -> (d.getDynamicObject(ORG)).getString("id")).collect(Collectors.toList());
        Map<String,Object> customParam = new HashMap<>();
        customParam.put("orgid",String.join(",",orgList));
        // The joined ids reach the rental information list as the "orgid" custom parameter.
        PageShowCommon.showBillList(ShowType.MainNewTabPage,TDM_FCS_HIRE_INFO_ENTITY,getView(),customParam);
    }
}
