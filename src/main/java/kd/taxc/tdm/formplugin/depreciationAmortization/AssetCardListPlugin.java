/*
 * Backs the asset tax card list: it tracks the accounting org chosen in the filter panel and
 * post-processes list operations once the platform has run them. The org id is kept in the page
 * cache by the two filter handlers and is later passed to the new-card form and the auto-generate
 * form. afterDoOperation takes the ids that succeeded and, by operation key, saves book/tax
 * difference flags, clears them, or runs policy identification and depreciation calculation or
 * confirmation. Batches up to BATCH_LIMIT run inline; larger batches go to a background job.
 * closedCallBack then shows the returned result and refreshes the list.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.assettaxcard.AssetTaxCardService;
import kd.taxc.tdm.business.assettaxcard.AssetTaxCardTaskClick;
import kd.taxc.tdm.business.assettaxcard.AssetTaxCardTaskUtils;
import kd.taxc.tdm.business.depreciation.AutoGenerateAssetCardService;
import kd.taxc.tdm.business.depreciation.task.AutoGenerateTask;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 资产台账列表
 */
public class AssetCardListPlugin extends AbstractListPlugin {

    /**
     * Largest number of successful ids handled inline; for example 100 ids run in this request,
     * while 101 are dispatched as a background job with a progress form.
     */
    public static final int BATCH_LIMIT= 100;

    /**
     * Page cache key of the current org, so each list keeps its own. It is read when the new and
     * auto-generate forms are opened.
     */
    private static final String ACCOUNT_ORG_ID = "accountOrgId";
    /**
     * Runs inline depreciation calculation and confirmation and returns an OperationResult that
     * the caller shows.
     */
    private AssetTaxCardService assetTaxCardService = new AssetTaxCardService();

    @Override
    public void registerListener(EventObject e) {
        // Only the tblnew toolbar item is registered, so itemClick below receives that item and no
        // others.
        super.addItemClickListeners("tblnew");
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Seeds the cached org from the common filter's defaults, but only when exactly one
        // default org is set; with none or several, the cache is left as it was.
        List<FilterColumn> columnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : columnList) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals(fieldName, "accountorg.name")) {
                List<Object> defaultValues = filterColumn.getDefaultValues();
                if (defaultValues.size() == 1) {
                    getPageCache().put(ACCOUNT_ORG_ID, String.valueOf(defaultValues.get(0)));
                }
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        if (customFiterList != null){
            // Walks the custom filters from last to first, so if several set accountorg.id, the
            // one at index 0 is written last and wins.
            for (int i = customFiterList.size() - 1; i >= 0; i--) {
                Map<String, List<Object>> customFiter = customFiterList.get(i);
                List<Object> fieldNames = customFiter.get("FieldName");
                if (fieldNames == null || fieldNames.isEmpty()) {
                    continue;
                }
                String name = (String) fieldNames.get(0);
                if (StringUtils.equals(name, "accountorg.id")) {
                    List<Object> value = customFiter.get("Value");
                    // Only a single selected org updates the cache; selecting several orgs keeps
                    // the previously cached id.
                    if (value.size() == 1) {
                        getPageCache().put(ACCOUNT_ORG_ID, String.valueOf(value.get(0)));
                    }
                }

            }
        }
        // The cache is updated before the platform runs the search, so forms opened afterwards see
        // the new org.
        super.filterContainerSearchClick(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("tblnew".equals(itemKey)) {
            // Puts the cached org on this list's own show parameter under accountorg, where the
            // new-card form opened by tblnew can read it.
            this.getView().getFormShowParameter().setCustomParam("accountorg",getPageCache().get(ACCOUNT_ORG_ID));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Without an operation result, the policy and identification branches are skipped; autonew
        // and the depreciation branches below still run.
        if(operationResult != null) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // Messages of rows that failed validation are collected, so the identification
            // summaries below can report them together with their own errors.
            List<String> errorList = allErrorOrValidateInfo.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
            if("policy".equals(operateKey) && CollectionUtils.isNotEmpty(successPkIds) ) {
                // Only cards that passed the policy operation get their book/tax difference fields
                // recomputed and saved.
                policyConfirmationHandle(successPkIds);
            }
            if("cancelpolicy".equals(operateKey) && CollectionUtils.isNotEmpty(successPkIds) ) {
                cancelPolicyconfirmationhandle(successPkIds);
            }
            if("identifygeneralpolicy".equals(operateKey) && CollectionUtils.isNotEmpty(successPkIds) ) {
                source.getOption().setVariableValue("isshowmessage", "false");// 关闭默认给出的结果提示框
                // Large selections go to a background job; the job's progress form returns to
                // closedCallBack under the action id identifygeneralpolicy.
                if (successPkIds.size() > BATCH_LIMIT) {
                    String name = ResManager
                        .loadKDString("一般政策识别任务进度", "AssetCardListPlugin_3", "taxc-tdm-formplugin", new Object[0]);
                    String caption = ResManager.loadKDString("资产税务卡片一般政策识别任务进度",
                        "AssetCardListPlugin_4", "taxc-tdm-formplugin", new Object[0]);
                    dispatch(successPkIds, errorList, "general", name, caption,"identifygeneralpolicy");
                } else {
                    Map<String, Object> validateMap = AutoGenerateAssetCardService.identifyGeneralPolicy(successPkIds);
                    List<String> errorMsgList = (List<String>)validateMap.get("errorMsgList");
                    // Merges the platform's validation errors into the service's error list, so
                    // one dialog lists both.
                    errorMsgList.addAll(errorList);
                    OperationResult operateResult =
                        AutoGenerateAssetCardService.getGeneralOperationResult(successPkIds.size() + errorList.size(), validateMap);
                    String operateName = ResManager.loadKDString("一般政策识别", "AssetCardListPlugin_7",
                        "taxc-tdm-formplugin", new Object[0]);
                    if (operateResult.isSuccess()) {
                        this.getView().showSuccessNotification(operateResult.getMessage());
                    } else {
                        this.getView().showOperationResult(operateResult, operateName);
                    }
                    // Refreshes the list so the identification results written by the service
                    // become visible.
                    BillList billlist = this.getControl("billlistap");
                    billlist.refresh();
                }
            }

            if("identifyaccelerationpolicy".equals(operateKey) && CollectionUtils.isNotEmpty(successPkIds) ) {
                // Same flow as the general policy branch, but with the acceleration method key and
                // its own result builder and captions.
                source.getOption().setVariableValue("isshowmessage", "false");// 关闭默认给出的结果提示框
                if (successPkIds.size() > BATCH_LIMIT) {
                    String name = ResManager
                        .loadKDString("加速折旧政策识别任务进度", "AssetCardListPlugin_5",
                            "taxc-tdm-formplugin", new Object[0]);
                    String caption = ResManager.loadKDString("资产税务卡片加速折旧政策识别任务进度",
                        "AssetCardListPlugin_6", "taxc-tdm-formplugin", new Object[0]);
                    dispatch(successPkIds, errorList, "acceleration", name, caption,"identifyaccelerationpolicy");
                } else {
                    Map<String, Object> validateMap = AutoGenerateAssetCardService.identifyAccelerationPolicy(successPkIds);
                    List<String> errorMsgList = (List<String>)validateMap.get("errorMsgList");
                    errorMsgList.addAll(errorList);
                    OperationResult operateResult = AutoGenerateAssetCardService
                        .getAccelerationOperationResult(successPkIds.size() + errorList.size(), validateMap);
                    String operateName = ResManager.loadKDString("加速折旧政策识别", "AssetCardListPlugin_8",
                        "taxc-tdm-formplugin", new Object[0]);

                    if (operateResult.isSuccess()) {
                        this.getView().showSuccessNotification(operateResult.getMessage());
                    } else {
                        this.getView().showOperationResult(operateResult, operateName);
                    }
                    BillList billlist = this.getControl("billlistap");
                    billlist.refresh();
                }
            }
        }
        // Opens the generator form modally with the cached org; when it closes, closedCallBack
        // gets the action id autonew and shows the task result it returns.
        if ("autonew".equals(operateKey)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("orgid",getPageCache().get(ACCOUNT_ORG_ID));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("tdm_generate_assettaxcard");
            parameter.setCloseCallBack(new CloseCallBack(this, "autonew"));
            this.getView().showForm(parameter);
        }
        if ("calcdepreciation".equals(operateKey)) {

            List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
            if(EmptyCheckUtils.isNotEmpty(pkIds)){
                DynamicObject[] cards = BusinessDataServiceHelper.load("tdm_asset_taxc_card", "accountingperiod", new QFilter[]{new QFilter("id","in",pkIds.toArray())});
                // Counts distinct accounting periods among the selected cards; for example cards
                // from two periods give a count of 2, which is rejected before anything is
                // calculated.
                long count = Arrays.stream(cards).map(s -> s.getString("accountingperiod")).distinct().count();
                if(count>1){
                    this.getView().showErrorNotification(ResManager.loadKDString("只能选择相同会计期间的数据计算折旧，请重新选择。",
                        "AssetCardListPlugin_10", "taxc-tdm-formplugin", new Object[0]));
                    return;
                }
                // Above the batch limit the calculation runs as a job; closedCallBack handles
                // results that come back under the action ids dispatchCalc and dispatchConfirm.
                if (pkIds.size() > BATCH_LIMIT) {
                    AssetTaxCardTaskUtils.dispatchCalc(this.getView(), pkIds);
                } else {
                    OperationResult operateResult = assetTaxCardService.calcdepreciation(pkIds);
                    if (operateResult.isSuccess()) {
                        this.getView().showSuccessNotification(operateResult.getMessage());
                    } else {
                        this.getView().showOperationResult(operateResult);
                    }
                    BillList billlist = this.getControl("billlistap");
                    billlist.refresh();
                }
            }
        }else if("confirmdepreciation".equals(operateKey)){
            // Confirmation has no same-period check; it uses the same split between inline and
            // background by BATCH_LIMIT.
            List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
            if(EmptyCheckUtils.isNotEmpty(pkIds)){
                if (pkIds.size() > BATCH_LIMIT) {
                    AssetTaxCardTaskUtils.dispatchConfirm(this.getView(), pkIds);
                } else {
                    OperationResult operateResult = assetTaxCardService.confirmdepreciation(pkIds);
                    if (operateResult.isSuccess()) {
                        this.getView().showSuccessNotification(operateResult.getMessage());
                    } else {
                        this.getView().showOperationResult(operateResult);
                    }
                    BillList billlist = this.getControl("billlistap");
                    billlist.refresh();
                }
            }
        }else if("canceldepreciation".equals(operateKey)){
            // Cancelling depreciation needs no extra processing here; the list is only reloaded to
            // show the updated rows.
            BillList billlist = this.getControl("billlistap");
            billlist.refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Maps each callback action id to the localized operation name used as the title of the
        // result dialog; other action ids are ignored.
        if ("dispatchCalc".equals(evt.getActionId())) {
            String operateName = ResManager.loadKDString("计算折旧", "AssetCardListPlugin_0",
                "taxc-tdm-formplugin", new Object[0]);
            closeCallBack(evt, operateName);
        }else if ("dispatchConfirm".equals(evt.getActionId())) {
            String operateName = ResManager.loadKDString("确认折旧", "AssetCardListPlugin_1",
                "taxc-tdm-formplugin", new Object[0]);
            closeCallBack(evt, operateName);
        }else if ("autonew".equals(evt.getActionId())) {
            String operateName = ResManager.loadKDString("自动生成", "AssetCardListPlugin_9",
                "taxc-tdm-formplugin", new Object[0]);
            closeCallBack(evt, operateName);
        }else if ("identifygeneralpolicy".equals(evt.getActionId())) {
            String operateName = ResManager.loadKDString("一般政策识别", "AssetCardListPlugin_7",
                "taxc-tdm-formplugin", new Object[0]);
            closeCallBack(evt, operateName);
        }else if ("identifyaccelerationpolicy".equals(evt.getActionId())) {
            String operateName = ResManager.loadKDString("加速折旧政策识别", "AssetCardListPlugin_8",
                "taxc-tdm-formplugin", new Object[0]);
            closeCallBack(evt, operateName);
        }
    }

    /**
     * Expects the return data to be a Map holding a JSON TaskInfo under taskinfo. Only a finished
     * task has its data JSON parsed, and the OperationResult serialized under operateResult read
     * from it. The list is refreshed whenever return data is present, even if the task has not
     * finished or the data is not a Map.
     */
    private void closeCallBack(ClosedCallBackEvent evt, String operateName) {
        if (EmptyCheckUtils.isNotEmpty(evt.getReturnData())) {
            Object returnData = evt.getReturnData();
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map)returnData;
                String taskInfoStr = (String)result.get("taskinfo");
                if (StringUtil.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        Map<String,Object> customs = SerializationUtils.fromJsonString(data, Map.class);
                        String operateResult = (String) customs.get("operateResult");
                        OperationResult taskResult = SerializationUtils.fromJsonString(operateResult,OperationResult.class);
                        if (taskResult.isSuccess()) {
                            this.getView().showSuccessNotification(taskResult.getMessage());
                        } else {
                            this.getView().showOperationResult(taskResult, operateName);
                        }
                    }
                }
            }
            BillList billlist = this.getControl("billlistap");
            billlist.refresh();
        }
    }


    /**
     * Compares the book and tax sides of each confirmed card: asset value against tax base, tax
     * depreciation method name against the accounting method, and amortization periods. If all
     * three match, booktaxdifferent is 0, otherwise 1.
     */
    private void policyConfirmationHandle(List<Object> successPkIds) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(successPkIds.toArray(),
                EntityMetadataCache.getDataEntityType("tdm_asset_taxc_card"));
            for(DynamicObject object : objects) {
                    BigDecimal assetsvalue = object.getBigDecimal("assetsvalue");
                    BigDecimal taxbase = object.getBigDecimal("taxbase");
                    String accdepreciationmethod = object.getString("accdepreciationmethod");
                    DynamicObject taxdepreciation = object.getDynamicObject("taxdepreciation");
                    String taxdepreciationName = "";
                    // A card without a tax depreciation method is compared using an empty name.
                    taxdepreciationName = taxdepreciation==null?taxdepreciationName:taxdepreciation.getString("name");
                    int accamortizationperiods = object.getInt("accamortizationperiods");
                    int taxamortizationperiods = object.getInt("taxamortizationperiods");
                    // compareTo ignores scale, so 100.00 and 100 count as equal, where
                    // BigDecimal.equals would treat them as different.
                    if(assetsvalue.compareTo(taxbase)==0 && taxdepreciationName.equals(accdepreciationmethod) && accamortizationperiods == taxamortizationperiods ){
                        object.set("booktaxdifferent","0");
                    }else{
                        object.set("booktaxdifferent","1");
                    }
                    // Builds a comma-separated list of differing aspects: 0 for value, 1 for
                    // periods, 2 for method. For example a value and method mismatch gives 0,2,
                    // only a period mismatch gives ,1, and no mismatch leaves a lone comma.
                    String booktaxdifferenttype=",";
                    if(assetsvalue.compareTo(taxbase)!=0){
                        booktaxdifferenttype = "0,";
                    }
                    if(accamortizationperiods != taxamortizationperiods){
                        booktaxdifferenttype = booktaxdifferenttype+"1,";
                    }
                    if(!taxdepreciationName.equals(accdepreciationmethod)){
                        booktaxdifferenttype = booktaxdifferenttype + "2,";
                    }
                    object.set("booktaxdifferenttype",booktaxdifferenttype);
            }
            // All cards are saved in one call after the loop, so the flags are written together.
            SaveServiceHelper.save(objects);
    }

    /**
     * Clears the difference fields set by policyConfirmationHandle, resets depreciationstatus to 0
     * and zeroes the depreciated and remaining period counts and the current, this-year and
     * accumulated tax depreciation amounts, then saves all cards in one call.
     */
    private void cancelPolicyconfirmationhandle(List<Object> successPkIds) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(successPkIds.toArray(),
                EntityMetadataCache.getDataEntityType("tdm_asset_taxc_card"));
        for(DynamicObject object : objects){
            object.set("booktaxdifferenttype","");
            object.set("booktaxdifferent","");
            object.set("depreciationstatus","0");
            object.set("taxdepreciatedperiods",0);
            object.set("taxsurplusdepperiods",0);
            object.set("taxcurrentdepamount", BigDecimal.ZERO);
            object.set("taxthisyeardepamount", BigDecimal.ZERO);
            object.set("taxaccumulateddepamount", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(objects);
    }
    /**
     * Packs the successful ids, the carried-over error messages and the method key (general or
     * acceleration) into the params map that the job receives.
     */
    private void dispatch(List<Object> successPkIds, List<String> errorList, String method, String name, String caption, String callback) {
        Map<String, Object> params = new HashMap(16);
        params.put("successPkIds", successPkIds);
        params.put("errorList", errorList);
        params.put("method",method);
        dispatch(params,name, caption, callback);
    }

    /**
     * Builds a realtime job that runs AutoGenerateTask with the current user and language. It
     * shows it through a progress form that can be sent to the background. The close callback uses
     * the given callback string as its action id, so closedCallBack can route the finished result.
     */
    private void dispatch(Map<String, Object> customParams, String name, String caption, String callback) {
        String appId = this.getView().getFormShowParameter().getAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(name);
        // A random id makes each dispatch a separate job, even for the same selection.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(AutoGenerateTask.class.getName());
        jobInfo.setParams(customParams);
        CloseCallBack closeCallBack = new CloseCallBack(this, callback);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        // AssetTaxCardTaskClick is registered as the click handler class of the progress form.
        jobFormInfo.setClickClassName(AssetTaxCardTaskClick.class.getName());
        JobForm.dispatch(jobFormInfo, this.getView());
    }

}
