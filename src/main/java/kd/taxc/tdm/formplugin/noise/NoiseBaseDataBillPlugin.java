/*
 * Form plugin for the environmental protection tax noise base-data bill: it checks the tax
 * organization and month, narrows the tax-source picker, and keeps the noise detail rows
 * calculated. afterBindData settles the organization when the form opens, using the license check,
 * the permitted organizations and the tax-type card. It also locks the form when the sbbid record
 * is in status B or C. propertyChanged drives the rest of the form. A day/night change goes
 * through showConfirm and confirmCallBack before the rows are wiped, and a standard-value edit
 * recomputes the exceeded decibels through checkFBMonitor. Once a month is set, NoiseCalcService
 * formulas are evaluated by updEntryValues, and a cbfbs result is mapped to a tax item by
 * checkFBexc and setValue.
 */
package kd.taxc.tdm.formplugin.noise;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.utils.EmptyCheckUtils;
import kd.taxc.tdm.business.noise.NoiseCalcService;
import kd.taxc.tdm.common.helper.LicenseCheckServiceHelper;
import kd.taxc.tdm.common.helper.OrgCheckServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.PermissionUtils;
import kd.taxc.tdm.formplugin.utils.TreeUtils;

/**
 * 描述：环境保护税【环保税】-噪声基础信息录入
 *
 */
public class NoiseBaseDataBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String ORG = "org";

    private static final String MONTH = "month";

    /**
     * Key of the noise detail grid; row counts, deletion, view refresh and every per-row
     * getValue/setValue call in this class use it.
     */
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Header field holding the day/night option as a string; afterDoOperation treats "0" and "1"
     * as its values when limiting the row count.
     */
    private static final String ZYPRODUCTION = "zyproduction";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Listening on the sourcenumber control routes its picker opening to beforeF7Select, which
        // adds the organization, period and category filters.
        BasedataEdit sourceNumberEdit = this.getControl("sourcenumber");
        sourceNumberEdit.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Saving is blocked only when an organization is filled and the main-data service reports
        // failure for it; with no organization this check is skipped.
        if (source instanceof Save) {
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            if (org != null) {
                TaxResult<Boolean> mainResult = TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id"));
                if (!mainResult.isSuccess()) {

                    getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "NoiseBaseDataBillPlugin_0", "taxc-tdm-formplugin", new Object[]{}));
                    args.setCancel(true);
                }
            }

        }
        if (source instanceof NewEntry) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            // Adding a detail row needs the month, since the formula recalculation in
            // propertyChanged runs only while MONTH is set.
            if ("newentry".equals(operateKey) && getModel().getValue(MONTH) == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择税款所属月份", "NoiseBaseDataBillPlugin_13", "taxc-tdm-formplugin", new Object[]{}));
                args.setCancel(true);
                return;
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Once disabled here, newentry and deleteentry are turned back on only in confirmCallBack,
        // after the user confirms a day/night change and the rows are cleared.
        if ("newentry".equals(operateKey)) {
            String zyproduction = (String) this.getModel().getValue(ZYPRODUCTION);
            // 获取噪声明细的行数
            int entryRowCount = getModel().getEntryRowCount(ENTRYENTITY);
            // 昼夜产生单选框未选中且明细有一行，或选中且明细有两行，以上cases不允许新增明细行
            if ("0".equals(zyproduction) && entryRowCount == 1 || "1".equals(zyproduction) && entryRowCount == 2) {
                getView().setEnable(Boolean.FALSE, new String[]{"newentry", "deleteentry"});
            }

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs only for a newly created bill, so each new bill starts with datasource "1" while
        // loaded bills keep their stored value.
        getModel().setValue("datasource", "1");
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        if (org != null) {
            Long orgid = org.getLong("id");
            // A true result means the organization fails the "tcret" license check; the org is
            // cleared and the rest of the binding is skipped, so no default organization is
            // applied.
            boolean notAuthorize = LicenseCheckServiceHelper.check(orgid, getView(), "tcret");
            if (notAuthorize) {
                // 没有申报资格
                getModel().setValue(ORG, null);
                return;
            }
        }
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);
        Object currentOrg = getModel().getValue(ORG);
        // setDefaultOrg works from the request's organization and the permitted list; an
        // organization already on the bill replaces that default only when it appears in
        // bastax_taxorg.
        Long orgid = OrgCheckServiceHelper.setDefaultOrg(getView(), RequestContext.get().getOrgId(), col);

        if (null != currentOrg && isTaxAccount(((DynamicObject) currentOrg).getLong("id"))) {
            orgid = ((DynamicObject) currentOrg).getLong("id");
        }

        // The organization is kept only when this service returns data true; otherwise an error is
        // shown and the org is cleared after the if/else.
        TaxResult<Boolean> hbsCard = TaxcMainDataServiceHelper.isTaxcMainHjbhsEnableByOrgId(orgid);
        if (hbsCard!=null&&hbsCard.getData()) {
            getModel().setValue(ORG, orgid);
            // The billstatus of the sbbid record decides whether the grid, the base info panel and
            // the save and row buttons stay editable.
            DynamicObject sbb = (DynamicObject) getModel().getValue("sbbid");
            if (sbb != null) {
                String billstatus = sbb.getString("billstatus");
                // 审批中，已审批状态不允许修改
                if (Objects.equals("B", billstatus) || Objects.equals("C", billstatus)) {
                    getView().setEnable(Boolean.FALSE,
                            new String[]{"entryentity", "fs_baseinfo", "bar_save", "newentry", "deleteentry"});
                }
            }
            // Returning here skips the clearing at the end, which is reached only after the error
            // branch.
            return;
        } else {
            getView().showErrorNotification(ResManager.loadKDString("当前税务组织尚未启用环境保护税税种卡片，请前往“基础设置>税务组织管理>纳税主体信息”中的“税种信息”启用税种卡片。",
                    "NoiseBaseDataBillPlugin_14", "taxc-tdm-formplugin", new Object[0]));
        }
        getModel().setValue(ORG, null);
    }

    private boolean isTaxAccount(Long orgid) {
        // An organization counts as a tax account when at least one bastax_taxorg record has it in
        // its org field.
        QFilter orgFilter = new QFilter(ORG, "=", orgid);
        return QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{orgFilter});
    }

    /**
     * 
     * 描述： F7加载前事件 1.设置税务组织过滤条件
     *
     * @param evt
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if ("sourcenumber".equals(name)) {
            // 首先判断所属税务组织是否录入
            Object org = getModel().getValue(ORG);
            // Organization and month are both required, because the filters below are built from
            // them; the picker is cancelled otherwise.
            if (org == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "NoiseBaseDataBillPlugin_2", "taxc-tdm-formplugin", new Object[]{}));
                evt.setCancel(true);
                return;
            }
            if (null == getModel().getValue(MONTH)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择税源所属期。", "NoiseBaseDataBillPlugin_3", "taxc-tdm-formplugin", new Object[]{}));
                evt.setCancel(true);
                return;
            }
            // The new conditions are appended to the list's existing QFilters, so filters already
            // set on the parameter still apply.
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = listFilterParameter.getQFilters();
            // 创建所属月份过滤条件
            Date effectDate = (Date) getModel().getValue(MONTH);
            qFilters.add(new QFilter(ORG, "=", ((DynamicObject) getModel().getValue(ORG)).getLong("id")));
            // 当前月份所属日期在 创建的申报所属期之间的 ：开始日期<=所属月份的最后一日，结束日期>=所属月份的第一日(根据所属月份获取)
            qFilters.add(new QFilter("startdate", "<=", DateUtils.getLastDateOfMonth(effectDate)).and(
                    new QFilter("enddate", ">=", DateUtils.getFirstDateOfMonth(effectDate))));
            // 按污染物类别过滤
            qFilters.add(new QFilter("entryentity.wrwlb", "=", 1215008151309769730L));

            formShowParameter.setCaption(ResManager.loadKDString("税源编号", "NoiseBaseDataBillPlugin_4", "taxc-tdm-formplugin", new Object[]{}));
        }
    }

    /**
     * Being protected and non-final, it can be overridden by a subclass to change the text that
     * showConfirm displays.
     */
    protected String getMsg() {
        return ResManager.loadKDString("修改“昼夜产生”将清空噪声信息中已填写的所有数据，请确认。", "NoiseBaseDataBillPlugin_10", "taxc-tdm-formplugin", new Object[0]);
    }

    private void showConfirm(String oldValue) {
        // The callback id "zyproduction" is what confirmCallBack compares to recognise this
        // dialog.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("zyproduction", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "NoiseBaseDataBillPlugin_11", "taxc-tdm-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确认", "NoiseBaseDataBillPlugin_12", "taxc-tdm-formplugin", new Object[0]));

        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = getMsg();
        // oldValue travels as the dialog's custom value, so confirmCallBack can restore the
        // previous day/night option when the user does not confirm.
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps, oldValue);

    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();

        // Confirming clears every detail row and re-enables the row buttons that afterDoOperation
        // may have disabled, so rows for the new option can be entered.
        if ("zyproduction".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            getView().setEnable(Boolean.TRUE, new String[]{"newentry", "deleteentry"});
            getModel().deleteEntryData(ENTRYENTITY);
            getView().updateView(ENTRYENTITY);

        } else {
            // Any other outcome restores the previous value. beginInit/endInit make the reset
            // count as initialisation rather than a user edit, so propertyChanged does not open
            // the confirmation again.
            String oldValue = (String) e.getCustomVaule();
            getModel().beginInit();
            getModel().setValue(ZYPRODUCTION, oldValue);
            getModel().endInit();
            this.getView().updateView(ZYPRODUCTION);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            // 昼夜产生:修改 有确认框 清空明细
            case ZYPRODUCTION:
                // Only the first entry of the change set is read; a change to the same value asks
                // nothing.
                ChangeData changeData = e.getChangeSet()[0];
                if (Objects.equals(changeData.getNewValue(), changeData.getOldValue())) {
                    break;
                }
                // With an empty grid the new option is accepted silently; otherwise the new value
                // stays in the model until confirmCallBack keeps or reverts it.
                if (getModel().getEntryRowCount(ENTRYENTITY) > 0) {

                    this.showConfirm(String.valueOf(changeData.getOldValue()));
                }
                break;
            // 税源编号：带出主管税务机关，噪声类税源再带出昼夜产生及昼间、夜间标准值
            case "sourcenumber":
                DynamicObject sourcenumber = (DynamicObject) getModel().getValue("sourcenumber");
                if (sourcenumber != null) {
                    getModel().setValue("taxauthority", sourcenumber.get("pfksszgswjg.id"));
                    // zyproduction zjstand yjstand
                    DynamicObjectCollection entryentity = sourcenumber.getDynamicObjectCollection("entryentity");
                    if (!ObjectUtils.isEmpty(entryentity)) {
                        // Only the first row of the source's entryentity is checked. Its category
                        // number "103" decides whether the day/night option and both standard
                        // values are copied; the tax authority is copied for any source.
                        String wrwlb = entryentity.get(0).getString("wrwlb.number");
                        if ("103".equals(wrwlb)) {
                            getModel().setValue(ZYPRODUCTION, entryentity.get(0).get("zyproduction"));
                            getModel().setValue("zjstand", entryentity.get(0).get("zjstand"));
                            getModel().setValue("yjstand", entryentity.get(0).get("yjstand"));
                        }
                    }
                }
                break;
            // 标准值-昼间的标准变动：检查标准变动引发昼间的时段的超标分贝数改变
            case "zjstand":
                // Each day row's cbfbs is cleared before recomputing. A row that checkFBMonitor
                // cannot compute, because it has no reading or no standard, ends up empty instead
                // of keeping a value based on the old standard.
                int rowCount = getModel().getEntryRowCount(ENTRYENTITY);
                for (int i = 0; i < rowCount; i++) {
                    String noisetime = (String) getModel().getValue("zysd", i);
                    if ("day".equals(noisetime)) {
                        getModel().setValue("cbfbs", null, i);
                        checkFBMonitor(i);
                    }
                }
                break;
            // 标准值-夜间的标准变动：检查标准变动引发夜间的时段的超标分贝数改变
            case "yjstand":
                // Same as the day case, but only for rows whose zysd is "night", compared against
                // yjstand.
                int rowCount2 = getModel().getEntryRowCount(ENTRYENTITY);
                for (int i = 0; i < rowCount2; i++) {
                    String noisetime = (String) getModel().getValue("zysd", i);
                    if ("night".equals(noisetime)) {
                        getModel().setValue("cbfbs", null, i);
                        checkFBMonitor(i);
                    }
                }
                break;
            case MONTH:
                // A new month clears all detail rows, because each row's tax item depends on
                // assist data valid for that month.
                getModel().deleteEntryData(ENTRYENTITY);
                getView().updateView(ENTRYENTITY);
                break;
            default:
                break;
        }
        // Formula recalculation needs the month, which calcExprByValueMap receives. A change to a
        // header field in MAIN_FIELDS recomputes every row; a detail field recomputes only the row
        // named in the change set.
        if (getModel().getValue(MONTH) != null) {
            ArrayList<String> calcKeys = NoiseCalcService.getCalcKeys(name);
            if (EmptyCheckUtils.isNotEmpty(calcKeys)) {
                ChangeData changeData = e.getChangeSet()[0];
                Set<String> dependKeys = NoiseCalcService.getCalcDependKeys(calcKeys);
                boolean mainChange = NoiseCalcService.MAIN_FIELDS.contains(name);
                // One valueMap is reused across rows; each row puts the same dependKeys, so it
                // overwrites the previous row's values before calculating.
                HashMap<String, Object> valueMap = new HashMap<>(16);
                if (mainChange) {
                    int rowCount = getModel().getEntryRowCount(ENTRYENTITY);
                    for (int i = 0; i < rowCount; i++) {
                        updEntryValues(calcKeys, dependKeys, valueMap, i);
                    }
                } else {
                    int rowIndex = changeData.getRowIndex();
                    updEntryValues(calcKeys, dependKeys, valueMap, rowIndex);
                }
            }
        }
    }

    private void updEntryValues(ArrayList<String> calcKeys, Set<String> dependKeys,
            HashMap<String, Object> valueMap, int rowIndex) {
        Date month = (Date) getModel().getValue(MONTH);
        // Depend values come from the header for MAIN_FIELDS keys and from the given row for all
        // other keys.
        for (String dependKey : dependKeys) {
            if (NoiseCalcService.MAIN_FIELDS.contains(dependKey)) {
                valueMap.put(dependKey, getModel().getValue(dependKey));
            } else {
                valueMap.put(dependKey, getModel().getValue(dependKey, rowIndex));
            }
        }
        HashMap<String, Object> resultMap = NoiseCalcService.calcExprByValueMap(calcKeys, valueMap, month);
        // Results are written back the same way; a new cbfbs in a row immediately refreshes that
        // row's tax item through checkFBexc.
        resultMap.forEach((k, v) -> {
            if (NoiseCalcService.MAIN_FIELDS.contains(k)) {
                getModel().setValue(k, v);
            } else {
                getModel().setValue(k, v, rowIndex);
                if ("cbfbs".equals(k)) {
                    checkFBexc(rowIndex);
                }
            }
        });
    }

    /**
     * 描述：根据超标分贝数匹配噪声单位税额辅助资料，设置表体的项目名称
     * @param rowindex
     */
    private void checkFBexc(int rowindex) {
        Object fbexc = getModel().getValue("cbfbs", rowindex);
        if (null == fbexc) {
            return;
        }
        
        // The exceeded-decibel value is taken as a whole number and later sorted into bands.
        int result = (int) fbexc;
        // 获取所属月份
        Date month = (Date) getModel().getValue(MONTH);
        // 获取编码为zsse的税务辅助资料分组
        QFilter numberFilter = new QFilter("number", "=", "zsse");
        // Assist items are reached through the tree group numbered zsse; without that group the
        // row is left unchanged.
        DynamicObject assistGroup = QueryServiceHelper.queryOne("tpo_tcvat_assist_trees", "id", new QFilter[]{numberFilter});
        if (null == assistGroup) {
            return;
        }
        QFilter groupid = new QFilter("group", "=", assistGroup.getLong("id"));
        // 查询所属月份内有效的辅助资料
        QFilter startdate = new QFilter("entryentity.startdate", "<=", DateUtils.getLastDateOfMonth(month));
        // An item is valid for the month when its entry starts by the month's last day and either
        // ends on or after the month's first day or has no end date; only entries with fstatus1
        // "1" count.
        QFilter enddate = new QFilter("entryentity.enddate", ">=", DateUtils.getFirstDateOfMonth(month)).or(QFilter.isNull("entryentity.enddate"));
        QFilter fstatus1 = new QFilter("entryentity.fstatus1", "=", "1");
        DynamicObjectCollection coll = QueryServiceHelper.query("tpo_tcvat_assist", "name,number,entryentity.fvalue1 as fvalue1",
                new QFilter[]{groupid, startdate, enddate, fstatus1});

        // If no valid item exists, sm and dwse keep their values and the user is told the month is
        // outside the validity range.
        if (coll.size() == 0) {
            String monthstr = month == null ? "" : DateUtils.format(month, DateUtils.YYYYMM_CHINESE);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("税款所属月份%s 不在有效期内，请前往“税务政策运维>其他税费>环保税>税务辅助数据”，在”噪声单位税额”中检查税款所属月份有效期。",
                    "NoiseBaseDataBillPlugin_5", "taxc-tdm-formplugin", new Object[0]), monthstr));
            return;
        }
        // 按超标分贝数区间写入对应的辅助资料项目
        if (16 <= result) {
            setValue(coll, "zsse-006", rowindex);
        } else if (13 <= result) {
            setValue(coll, "zsse-005", rowindex);
        } else if (10 <= result) {
            setValue(coll, "zsse-004", rowindex);
        } else if (7 <= result) {
            setValue(coll, "zsse-003", rowindex);
        } else if (4 <= result) {
            setValue(coll, "zsse-002", rowindex);
        } else if (1 <= result) {
            setValue(coll, "zsse-001", rowindex);
        } else {
            // Zero or negative values, meaning a reading at or below the standard, get a fixed
            // item name and a zero unit tax. The banded branches above set only sm and leave dwse
            // as it is.
            this.getModel().setValue("sm", ResManager.loadKDString("噪声", "NoiseBaseDataBillPlugin_15", "taxc-tdm-formplugin", new Object[0]),
                    rowindex);
            this.getModel().setValue("dwse", BigDecimal.ZERO, rowindex);
        }
    }

    /**
     * 描述：对表格中的项目名称进行写值
     * @param coll
     * @param number
     * @param rowindex
     */
    private void setValue(DynamicObjectCollection coll, String number, int rowindex) {
        // The first item with exactly this number wins; if none matches, sm keeps its previous
        // value.
        Optional<DynamicObject> assist = coll.stream().filter(c -> number.equals(c.getString("number"))).findFirst();
        if (assist.isPresent()) {
            DynamicObject object = assist.get();
            this.getModel().setValue("sm", object.getString("name"), rowindex);
        }
    }

    /**
     * 描述：校验检测分贝数的数据正确性，以及计算出超标分贝数
     * @param rowindex
     */
    private void checkFBMonitor(int rowindex) {
        String noisetime = (String) getModel().getValue("zysd", rowindex);
        Object monitor = getModel().getValue("jcfbs", rowindex);
        // A row with no time period prompts the user to choose one, while a missing reading
        // returns silently with cbfbs untouched.
        if (ObjectUtils.isEmpty(noisetime)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择噪声时段。", "NoiseBaseDataBillPlugin_6", "taxc-tdm-formplugin", new Object[]{}));
            return;
        }
        if (ObjectUtils.isEmpty(monitor)) {
            return;
        }
        Integer fbmonitor = Integer.valueOf(monitor.toString());
        switch (noisetime) {
            case "day":
                Object standzj = getModel().getValue("zjstand");
                if (ObjectUtils.isEmpty(standzj)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写“标准值-昼间”的值。", "NoiseBaseDataBillPlugin_7", "taxc-tdm-formplugin", new Object[]{}));
                    return;
                }
                Integer zjstand = (Integer) standzj;
                // A reading at or below the standard only shows a tip, and cbfbs is still written.
                // For example, a reading of 55 against a standard of 60 stores -5.
                if (fbmonitor <= zjstand) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前噪声源监测噪声未超过规定标准。", "NoiseBaseDataBillPlugin_8", "taxc-tdm-formplugin", new Object[]{}));
                }
                // Example: a reading of 72 with a day standard of 60 gives cbfbs 12.
                getModel().setValue("cbfbs", fbmonitor - zjstand, rowindex);
                break;
            case "night":
                Object standyj = getModel().getValue("yjstand");
                if (ObjectUtils.isEmpty(standyj)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写“标准值-夜间”的值。", "NoiseBaseDataBillPlugin_9", "taxc-tdm-formplugin", new Object[]{}));
                    return;
                }
                Integer yjstand = (Integer) standyj;
                if (fbmonitor <= yjstand) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前噪声源监测噪声未超过规定标准。", "NoiseBaseDataBillPlugin_8", "taxc-tdm-formplugin", new Object[]{}));
                }
                // Night rows use yjstand the same way; for example, a reading of 58 with a night
                // standard of 50 gives cbfbs 8.
                getModel().setValue("cbfbs", fbmonitor - yjstand, rowindex);
                break;
            default:
                break;
        }
    }
}
