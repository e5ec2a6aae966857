/*
 * Keeps the fixed asset list in step with tax source bills. beforeItemClick caches the clicked
 * toolbar key, and beforeDoOperation passes it on to donothingedit operations. For the other
 * source operations, beforeDoOperation reloads the selected assets through AssetDataService and
 * cancels the operation when their org, source type, status or enable values break its rules.
 * After an operation has run, afterDoOperation reloads the same rows and, depending on the operate
 * key, opens a new source bill, opens a filtered source picker, opens the linked source, or clears
 * the source fields. When the picker closes, closedCallBack and updateAsset write the chosen
 * source onto the rows that are selected in the list at that moment.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.depreciation.AssetDataService;
import kd.taxc.tdm.common.enums.TaxSourceEnum;

/**
 * 固定资产折旧摊销列表插件
 */
public class AssetDepreciationAmortizationPlugin extends AbstractListPlugin {
    /**
     * Toolbar key registered in registerListener; without it beforeItemClick would never see its
     * button clicks.
     */
    private static final String TOOLBARAP = "toolbarap";
    /**
     * Key of the list control; it is refreshed after operations, and updateAsset reads its current
     * selection.
     */
    private static final String BILLLISTAP = "billlistap";
    private static final String NO_DEPRECIATION_FIELD_NAME = "nodepreciation";
    private static final String ASSETS_USE_RIGHT = "assetsUseRight";
    private static final String NO_TAX_INCOME_ASSETS = "noTaxIncomeAssets";
    private static final String NOT_APPLICABLE = "notApplicable";
    private static final String RD_ADDITION_YES = "1";
    private static final String RD_ADDITION_NO = "0";
    private static final String RD_ADDITION_FIELD_NAME = "rdaddition";
    private static final String ASSET_LIST_DATA = "tdm_asset_data";
    /**
     * One service instance per plugin; all asset queries and the appoint write-back go through it.
     */
    AssetDataService assetDataService = new AssetDataService();
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(TOOLBARAP);
    }

    /**
     * 记录点击的工具栏按钮标识
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt){
        String key = evt.getItemKey();
        // Stored under "key" in the page cache because the click event comes before the operation;
        // each click overwrites the previous value.
        getPageCache().put("key",key);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // 将点击的按钮标识通过pagecache传给操作
        if (StringUtil.startsWith(source.getOperateKey(), "donothingedit")) {
            source.getOption().setVariableValue("key", getPageCache().get("key"));
            return;
        }
        if ("createsource".equals(source.getOperateKey()) || "appointsource".equals(source.getOperateKey())) {
        	// With nothing selected, create and appoint go ahead unchecked.
        	if(EmptyCheckUtils.isEmpty(listSelectedData))
				return;
        	//设置大批量操作批次大小，可进行大批量操作 
        	source.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
            // The selected primary keys are reloaded as full asset objects because the checks need
            // taxorg.id, sourcetype, sourcestatus and enable.
            Object[] array = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            DynamicObject[] datas = assetDataService.queryAssetData(array);
            StringBuilder stringBuilder = new StringBuilder();
            // The prefix depends on create or appoint. Each failure message is this prefix plus
            // one reason, and the builder is appended only once because every failing branch
            // returns.
            String errorTip = "";
            if ("createsource".equals(source.getOperateKey())) {
                errorTip = ResManager.loadKDString("创建失败。", "AssetDepreciationAmortizationPlugin_4", "taxc-tdm-formplugin");
            } else {
                errorTip = ResManager.loadKDString("指定失败。", "AssetDepreciationAmortizationPlugin_5", "taxc-tdm-formplugin");
            }
            // Distinct org ids: assets with taxorg 10, 10 and 20 give {10, 20}, size 2, so the
            // operation is cancelled.
            Set<Long> taxorgIds = Arrays.stream(datas).map(s -> s.getLong("taxorg.id")).collect(Collectors.toSet());
            if (taxorgIds.size() > 1) {
                getView().showErrorNotification(stringBuilder.append(errorTip)
                        .append(ResManager.loadKDString("所选的资产“核算组织”应全部相同。", "AssetDepreciationAmortizationPlugin_0",
                                "taxc-tdm-formplugin", new Object[0])).toString());
                args.setCancel(true);
                return;
            }
            // Blank source types are rejected first, so a blank value is never counted as a
            // separate source type in the next check.
            Optional<DynamicObject> sourcetypeResult = Arrays.stream(datas).filter(s -> StringUtil.isBlank(s.getString("sourcetype"))).findAny();
            if (sourcetypeResult.isPresent()) {
                getView().showErrorNotification(stringBuilder.append(errorTip)
                        .append(ResManager.loadKDString("所选的资产“税源标识”应全部不为空。", "AssetDepreciationAmortizationPlugin_1",
                                "taxc-tdm-formplugin", new Object[0])).toString());
                args.setCancel(true);
                return;
            }
            // For example, two assets with different non-blank source types give a set of size 2
            // and are rejected; afterDoOperation then relies on the first source type standing for
            // all rows.
            Set<String> sourcetypes = Arrays.stream(datas).map(s -> s.getString("sourcetype")).collect(Collectors.toSet());
            if (sourcetypes.size() > 1) {
                getView().showErrorNotification(stringBuilder.append(errorTip)
                        .append(ResManager.loadKDString("所选的资产“税源标识”应为同一种税源。", "AssetDepreciationAmortizationPlugin_2",
                                "taxc-tdm-formplugin", new Object[0])).toString());
                args.setCancel(true);
                return;
            }
            
            // Status "1" is the value these messages call generated; a single such row cancels the
            // operation, so only assets without a generated source can be given one.
            Optional<DynamicObject> sourcestatusResult = Arrays.stream(datas).filter(s -> "1".equals(s.getString("sourcestatus"))).findAny();
			if (sourcestatusResult.isPresent()) {
				getView().showErrorNotification(
						stringBuilder.append(errorTip)
						             .append(ResManager.loadKDString("所选的资产“税源状态”应为“未生成”。", "AssetDepreciationAmortizationPlugin_3",
								     "taxc-tdm-formplugin", new Object[0])).toString());
				args.setCancel(true);
				return;
			}
			
			// Only an enable value of exactly "0" blocks the operation; any other value, including
			// null, passes.
			Optional<DynamicObject> enableResult = Arrays.stream(datas).filter(s -> "0".equals(s.getString("enable"))).findAny();
			if (enableResult.isPresent()) {
				getView().showErrorNotification(
						stringBuilder.append(errorTip)
						             .append(ResManager.loadKDString("所选的资产“使用状态”应为“可用”。", "AssetDepreciationAmortizationPlugin_6",
								     "taxc-tdm-formplugin", new Object[0])).toString());
				args.setCancel(true);
				return;
			}			
        } else if ("viewsource".equals(source.getOperateKey())) {
            // An empty selection returns without cancelling, and afterDoOperation then finds no
            // rows to open.
            if (EmptyCheckUtils.isNotEmpty(listSelectedData)) {
                // More than one row is refused, so afterDoOperation can open the source of
                // array[0] alone.
                if (listSelectedData.size() > 1) {
                    args.setCancel(true);
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择一条数据。", "AssetDepreciationAmortizationPlugin_7",
                                    "taxc-tdm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                } else {
                    // 如果所选的资产界面“税源状态”不是“已生成”，则提示：请选择“税源状态”为“已生成”的数据。
                    Object[] array = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                    DynamicObject[] datas = assetDataService.queryAssetData(array);
                    // This is the reverse of the create check: any status other than "1", null
                    // included, blocks viewing.
                    Optional<DynamicObject> sourcestatusResult = Arrays.stream(datas).filter(s -> !"1".equals(s.getString("sourcestatus"))).findAny();
                    if (sourcestatusResult.isPresent()) {
                        getView().showTipNotification(
                                ResManager.loadKDString("请选择“税源状态”为“已生成”的数据。", "AssetDepreciationAmortizationPlugin_8",
                                        "taxc-tdm-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            } else {
                return;
            }
        }else if("canclesource".equals(source.getOperateKey())){
            // 选中的固定资产，如果“税源标识”为空，则提示：操作失败。所选的资产“税源标识”为空。
            // 选中的固定资产，“税源状态”为已生成，则提示：操作失败。所选的资产“税源状态”为已生成。
            Object[] array = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            DynamicObject[] datas = assetDataService.queryAssetData(array);
            // Blank source types are reported first, with their own message, before generated
            // status is checked.
            List<DynamicObject> listEmptys = Arrays.stream(datas).filter(s -> StringUtil.isBlank(s.getString("sourcetype"))).collect(Collectors.toList());
            if(listEmptys.size() > 0){
                getView().showTipNotification(
                        ResManager.loadKDString("操作失败。所选的资产“税源标识”为空。", "AssetDepreciationAmortizationPlugin_9",
                                "taxc-tdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // A generated source cannot be unmarked. Rows pass only if they have a source type and
            // their status is not "1".
            List<DynamicObject> listMarkeds = Arrays.stream(datas).filter(s -> StringUtil.isNotBlank(s.getString("sourcetype")) & "1".equals(s.getString("sourcestatus"))).collect(Collectors.toList());
            if(listMarkeds.size() > 0){
                getView().showTipNotification(
                        ResManager.loadKDString("操作失败。所选的资产“税源状态”为已生成。", "AssetDepreciationAmortizationPlugin_10",
                                "taxc-tdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // This runs after every operation, so the selected assets are queried before the branch on
        // the operate key is chosen.
        FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
        ListSelectedRowCollection selectRows = source.getListSelectedData();
        // Also used by viewsource, which reads only its first id.
        Object[] array = selectRows.getPrimaryKeyValues();
        DynamicObject[] datas = assetDataService.queryAssetData(array);
        // For create and appoint, the before check allowed only one org, so element 0 stands for
        // every row.
        List<Long> accountorgs = Arrays.stream(datas).map(a -> a.getLong("taxorg.id")).collect(Collectors.toList());
        // Blank values are dropped and the first remaining entry is used as the source type of the
        // whole selection.
        List<String> sourcetypes = Arrays.stream(datas).filter(a -> StringUtil.isNotBlank(a.getString("sourcetype"))).map(a -> a.getString("sourcetype")).collect(Collectors.toList());
        // Covers donothingedit operations and any operate key that TaxSourceEnum maps to a name.
        // The result message is shown only on success, but the list refreshes either way.
        if (StringUtil.startsWith(source.getOperateKey(), "donothingedit") || StringUtil.isNotBlank(TaxSourceEnum.getNameBySourceName(source.getOperateKey()))) { // 税源   拆分编辑
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            	String tips = afterDoOperationEventArgs.getOperationResult().getMessage();
            	getView().showSuccessNotification(tips);
            }
            BillList billList = getControl(BILLLISTAP);
            billList.refresh();
        } else if ("createsource".equals(source.getOperateKey())) { // 创建
            // Opens nothing unless at least one asset carries a source type.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess() && sourcetypes.size() > 0) {
                Map<String, Object> customParams = new HashMap<>();
                List<Long> assetids = Arrays.stream(datas).map(s -> s.getLong("id")).collect(Collectors.toList());
                List<String> assetnumbers = Arrays.stream(datas).map(s -> s.getString("assetcode")).collect(Collectors.toList());
                List<String> assetnames = Arrays.stream(datas).map(s -> s.getString("assetname")).collect(Collectors.toList());
                // These parameters pass the asset ids, codes and names to the new source bill;
                // accountorg is sent as text, and "0" is used when no rows were loaded.
                customParams.put("source", "assetdata");
                customParams.put("assetids", assetids);
                customParams.put("assetnumbers", assetnumbers);
                customParams.put("assetnames", assetnames);
                customParams.put("accountorg", accountorgs.size() > 0 ? String.valueOf(accountorgs.get(0)) : "0");
                // The form comes from TaxSourceEnum by source type; a null primary key with ADDNEW
                // opens a blank bill.
                PageShowCommon.showBill(ShowType.MainNewTabPage,
                        TaxSourceEnum.getMetadataNameBySourceName(sourcetypes.get(0)), null, getView(), customParams,
                        OperationStatus.ADDNEW, this);
            }
        } else if ("appointsource".equals(source.getOperateKey())) { // 指定
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()
                    && selectRows != null && selectRows.size() > 0 && sourcetypes.size() > 0) {
                String sourcetype = sourcetypes.get(0);
                String orgfield = "";
                // The ship tax fund info form keeps its org in "orgfield"; every other source form
                // uses "org".
                if ("tdm_ship_tax_fund_info"
                        .equals(TaxSourceEnum.getMetadataNameBySourceName(sourcetype))) {
                    orgfield = "orgfield";
                } else {
                    orgfield = "org";
                }
                Long taxOrgId = accountorgs.size() > 0 ? accountorgs.get(0) : 0L;
                // The picker filter is "accountorg in the assets' orgs" OR "the org field in the
                // related orgs". For example, org 10 mapped to [30] gives accountorg in (10) or
                // org in (30).
                QFilter filter = new QFilter("accountorg", "in", accountorgs);
                // 核算组织、税务组织
                Map<String, Object> orgRelationAccountToTax = OrgRelationDataServiceHelper
                        .getOrgRelationAccountToTax(taxOrgId, true);
                // Orgs mapped from the account org. If there are none, filterOrgDuty is applied to
                // the asset org itself; if that list is also empty, only the accountorg condition
                // applies.
                List<Long> orglist = (List<Long>) orgRelationAccountToTax.get("orgId");
                if (!CollectionUtils.isEmpty(orglist)) {
                    filter.or(new QFilter(orgfield, "in", orglist));
                } else {
                    List<Long> list = OrgUnitServiceHelper.filterOrgDuty(Collections.singletonList(taxOrgId),
                            "40");
                    if (!CollectionUtils.isEmpty(list)) {
                        filter.or(new QFilter(orgfield, "in", list));
                    }
                }
                ListShowParameter parameter = ShowFormHelper.createShowListForm(
                        TaxSourceEnum.getMetadataNameBySourceName(sourcetype), false,
                        2);
                // The action id "appointsource" is what closedCallBack matches to write the picked
                // source back.
                parameter.setCloseCallBack(new CloseCallBack(this, "appointsource"));
                parameter.getListFilterParameter().setFilter(filter);
                getView().showForm(parameter);
            }
        } else if ("viewsource".equals(source.getOperateKey())) {
            // Only the first selected id is looked up; the before check allows only one row.
            if (array.length > 0 && sourcetypes.size() > 0) {
                DynamicObject sourceObject = assetDataService.querySourceByAssetDataId(
                        TaxSourceEnum.getMetadataNameBySourceName(sourcetypes.get(0)), Collections.singletonList(array[0]));
                // If no source bill is linked to the asset, nothing opens and no message is shown.
                if (sourceObject != null) {
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("source", "assetdata");
                    PageShowCommon.showBill(ShowType.MainNewTabPage,
                            TaxSourceEnum.getMetadataNameBySourceName(sourcetypes.get(0)), sourceObject.getLong("id"), getView(),
                            customParams, OperationStatus.EDIT, this);
                }
            }
        }else if("canclesource".equals(source.getOperateKey())){
            if(afterDoOperationEventArgs.getOperationResult().isSuccess() && selectRows != null && selectRows.size() > 0){
                // Only rows with a source type and status "0" are cleared; rows with any other
                // status keep their values.
                List<DynamicObject> assetsToClear = Arrays.stream(datas).filter(s -> StringUtil.isNotBlank(s.getString("sourcetype")) & "0".equals(s.getString("sourcestatus"))).collect(Collectors.toList());
                assetsToClear.forEach(a -> {
                    a.set("sourcetype",null);
                    a.set("sourcestatus",null);
                });
                // 批量提交
                SaveServiceHelper.update(assetsToClear.toArray(new DynamicObject[0]));
                getView().showSuccessNotification(
                        ResManager.loadKDString("操作成功。已取消税源标识。", "AssetDepreciationAmortizationPlugin_11",
                                "taxc-tdm-formplugin", new Object[0]));
                BillList billList = getControl(BILLLISTAP);
                billList.refresh();
            }
        }
    }

    /**
     * 指定税源后回写资产
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Only the picker callback is handled; an empty return, such as closing without choosing,
        // writes nothing.
        if ("appointsource".equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (EmptyCheckUtils.isNotEmpty(returnData)) {
                updateAsset(returnData);
            }
        }
    }

    /**
     * 关联回写资产
     *
     * @param returnData
     */
    private void updateAsset(ListSelectedRowCollection returnData) {
        // Only the first returned row is used as the source to link.
        ListSelectedRow row = returnData.get(0);
        // Casts the primary key to Long, so the source form's key has to be a Long.
        Long sourceId = (Long) row.getPrimaryKeyValue();
        BillList billList = this.getControl(BILLLISTAP);
        // Reads the list's selection when the picker closes, not the selection from when the
        // operation ran.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows != null) {
            // AssetDataService links every currently selected asset to sourceId, and the list is
            // then refreshed to show the change.
            assetDataService.updateAsset(selectedRows.getPrimaryKeyValues(), sourceId, getView());
            billList.refresh();
        }
    }
}
