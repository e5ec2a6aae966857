/*
 * Handles the land tax-source list's post-operation steps and its link to land territorial
 * management records. After a successful tdsdgl operation, loadTdsapanage checks that rows are
 * selected, writes an operation log and opens the tpo_tcret_tds_apanage list as a picker. When the
 * picker closes, closedCallBack passes the chosen record to updateTdsapanage. That method copies
 * the record's id and its derived tax time limit and time point onto every land record still
 * selected, sets the matching month fields, saves them together and refreshes the list. After a
 * successful disable, it warns about disabled land records that have house entries.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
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
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

public class LandTaxSourceListPlugin extends AbstractListPlugin {

    /**
     * Action id that ties the picker opened in loadTdsapanage to the branch in closedCallBack;
     * both places must use the same value or the choice is never applied.
     */
    private static final String TDS_APANAGE_CALLBACK = "callback1";
    private static final String TOOL_BAR_NAME = "toolbarap";
    private static final String BILL_NAME = "billlistap";
    private static final String TDS_APANAGE  = "tdsapanage";

    private static final String TDS_TDSDGL = "tdsdgl";
    private static final String TDS_APANAGE_ENTITY_NAME = "tpo_tcret_tds_apanage";

    private static final String TDS_BASIC_INFO_ENTITY_NAME = "tdm_tds_basic_info";

    public static final String TDS_BASIC = "tds_basic";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks are registered, but itemClick below does nothing, so the work happens in
        // afterDoOperation once an operation has finished.
        super.registerListener(e);
        this.addItemClickListeners(TOOL_BAR_NAME);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        BillList billlist = this.getControl(BILL_NAME);
        // The selection is read for every operation, but only the disable branch uses it, to look
        // up the records just disabled.
        ListSelectedRowCollection list =billlist.getSelectedRows();
        // Both branches act only when the operation succeeded, so a failed tdsdgl opens no picker
        // and a failed disable shows no warning.
        if(TDS_TDSDGL.equals(afterDoOperationEventArgs.getOperateKey())
                && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            this.loadTdsapanage();
        } else if("disable".equals(key) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            DynamicObject[] dynamicObjects = FcsTdsTaxsourceServiceHelper.findTdsTaxsource(list.getPrimaryKeyValues());
            // Keeps only records whose houseentryentity has rows; for example, disabling three
            // records of which two have house entries yields one notification listing those two
            // numbers, joined by commas.
            List<String> numbers = Arrays.stream(dynamicObjects).filter(a -> !a.getDynamicObjectCollection("houseentryentity").isEmpty()).map(a -> a.getString("number")).collect(Collectors.toList());
            if (numbers.size() > 0) {
                getView().showTipNotification(String.format(ResManager.loadKDString("土地编号%s已关联房产基础，禁用状态将影响房产基础信息应摊入土地价值计算结果。",
                        "LandTaxSourceListPlugin_6", "taxc-tdm-formplugin", new Object[0]), String.join(",", numbers)));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // The picker returns its selection as a ListSelectedRowCollection; when it is empty,
        // nothing is updated.
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (CollectionUtils.isEmpty(returnData)) {
            return;
        }
        if (TDS_APANAGE_CALLBACK.equals(actionId)) {
            this.updateTdsapanage(returnData);
        }
    }


    /**
     *土地属地管理
     *
     */
    private void loadTdsapanage(){
        BillList list = this.getControl(BILL_NAME);
        // With no land rows selected there is nothing to update, so the picker is not opened.
        if(CollectionUtils.isEmpty(list.getSelectedRows())){
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据。",
                    "LandTaxSourceListPlugin_0","taxc-tdm-formplugin", new Object[0]));
            return;
        }

        // The log entry names the tax taken from the app id and the billFormId passed in the
        // page's custom parameters.
        String appId = this.getView().getFormShowParameter().getAppId();
        String billFormId = (String)this.getView().getFormShowParameter().getCustomParams().get("billFormId");
        String operateName = ResManager.loadKDString("土地属地管理","LandTaxSourceListPlugin_1","taxc-tdm-formplugin", new Object[0]);
        String operateDescription = ResManager.loadKDString("土地属地管理列表页面打开成功","LandTaxSourceListPlugin_2","taxc-tdm-formplugin", new Object[0]);
        OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), billFormId, operateName, operateDescription);

        // Opens the tpo_tcret_tds_apanage list. The close callback carries TDS_APANAGE_CALLBACK, so
        // closedCallBack sends the choice to updateTdsapanage.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(TDS_APANAGE_ENTITY_NAME, false, 2);
        parameter.setCaption(ResManager.loadKDString("土地属地管理列表","LandTaxSourceListPlugin_3","taxc-tdm-formplugin", new Object[0]));
        //唯一标识
        parameter.setCloseCallBack(new CloseCallBack(this, TDS_APANAGE_CALLBACK));
        ListFilterParameter listFilterParameter = new ListFilterParameter();

        // Hides territorial records whose tdsyslimit is the string "false", so only records with a
        // tax time limit can be picked.
        QFilter tdsyslimitFilter = new QFilter("tdsyslimit","!=","false");
        //过滤数据
        listFilterParameter.getQFilters().add(tdsyslimitFilter);
        parameter.setListFilterParameter(listFilterParameter);

        this.getView().showForm(parameter);
    }


    private void updateTdsapanage(ListSelectedRowCollection returnData) {
        // Only the first returned row is applied, even if the collection holds more.
        ListSelectedRow row = returnData.get(0);
        //增加缴税期限和申报期限
        Long tdsapanage = (Long)row.getPrimaryKeyValue();
        String selectFields = "tdsyslimit,declarebymonth,declarebyseason,declarebyhalfyear,declarebyyeartype,declarebyyearlimit";
        DynamicObject apanage = QueryServiceHelper.queryOne(TDS_APANAGE_ENTITY_NAME, selectFields, new QFilter[]{new QFilter("id", "=", tdsapanage)});
        // The returned map is read below under the keys limit, taxtimepoint and endMonth.
        Map<String, String> taxTimeData = TaxTimePointUtils.getTaxTimeData(TDS_BASIC, apanage);

        BillList billList = this.getControl(BILL_NAME);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The targets are the rows selected in the land list when the picker closes, loaded as
        // full tdm_tds_basic_info objects so they can be changed and saved.
        DynamicObject[] landTaxSources = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(TDS_BASIC_INFO_ENTITY_NAME));
        for (DynamicObject o : landTaxSources) {
            String appId = this.getView().getFormShowParameter().getAppId();
            String number = (String) o.get("number");
            String operateName = String.format(ResManager.loadKDString("确定","LandTaxSourceListPlugin_4","taxc-tdm-formplugin", new Object[0]));
            String operateDescription = String.format(ResManager.loadKDString("土地编号%s,更改土地属地管理信息成功","LandTaxSourceListPlugin_5","taxc-tdm-formplugin", new Object[0]),number);
            // One log entry is written per land record, before its fields are changed.
            OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), TDS_APANAGE_ENTITY_NAME, operateName, operateDescription);

            o.set("tdsapanage",tdsapanage);
            o.set("taxtimelimit", taxTimeData.get("limit"));
            o.set("taxtimepoint", taxTimeData.get("taxtimepoint"));
            // 根据taxtimepoint的值设置对应月份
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
        // All changed records are saved in one call, and the list is then refreshed so it shows
        // the new values.
        SaveServiceHelper.save(landTaxSources);
        billList.refresh();
    }
}
