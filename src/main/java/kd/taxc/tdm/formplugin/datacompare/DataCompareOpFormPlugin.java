/*
 * Drives the dialog that launches a data comparison job for the scheme named by the form's
 * "formid" custom parameter. On creation it defaults the organization to a permitted one and both
 * periods to one month before now, and its F7 handlers restrict organizations to those the user
 * holds the compare permission for and accounts to those without a parent. Before the docompare
 * operation it checks the scheme and the period order; after a successful run it compares the
 * form's data range with tasks already recorded for the scheme, asks for confirmation on overlap,
 * then submits the job and closes the dialog with a message for the parent. Parameters are rebuilt
 * from the form each time getCompareParams is called.
 */
package kd.taxc.tdm.formplugin.datacompare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.tdm.business.datacompare.DataCompareBizBusiness;
import kd.taxc.tdm.business.datacompare.DataCompareDataBusiness;
import kd.taxc.tdm.business.datacompare.enums.DataCompareFormEnum;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.ObjectUtils;
import kd.taxc.tdm.formplugin.datacompare.utils.DataComparePluginHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据比对操作界面
 */
public class DataCompareOpFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener  {

    private static final Log logger = LogFactory.getLog(DataCompareOpFormPlugin.class);

    /**
     * Permission item passed with the view to the organization query in getPermOrg.
     */
    private static final String DOCOMPARE_PERMITEM = "3S1UP25WBS4E";// 权限项

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Long orgId = getDefaultOrg();
        if(!ObjectUtils.isEmpty(orgId)) {
            // Set only when a permitted organization exists; the org field holds several values,
            // so the single default id is passed as a one-element array.
            this.getModel().setValue("org", Collections.singleton(orgId).toArray());
        }
        // Both ends of the range start at the same date one month before today, so the default
        // covers a single month.
        this.getModel().setValue("startperiod",DateUtils.addMonth(new Date(),-1));
        this.getModel().setValue("endperiod",DateUtils.addMonth(new Date(),-1));

        DataComparePluginHelper.initBookTypeControl(this.getView(), "booktype", "id");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both fields route their selection lists to beforeF7Select in this plugin, which tells
        // them apart by property name.
        BasedataEdit account = this.getView().getControl("account");
        account.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("account".equalsIgnoreCase(key)) {
            // Only accounts whose parent.id is a single space or null are listed, and the list
            // opens in the bos_listf7 form.
            QFilter filter1 = new QFilter("parent.id", "=", " ");
            QFilter filter2 = new QFilter("parent.id", "is null", null);
            QFilter filters = filter1.or(filter2);
            ListShowParameter formShowParameter = evt.getFormShowParameter();
            String bosListF7 = "bos_listf7";
            formShowParameter.setFormId(bosListF7);
            formShowParameter.getListFilterParameter().setFilter(filters);

        } else if ("org".equalsIgnoreCase(key)) {
            // Organizations are limited to the permitted ids from getPermOrg.
            List<Long> orgIds = getPermOrg();
            QFilter filters = new QFilter("id", "in", orgIds);
            ListShowParameter formShowParameter = evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(filters);
        }
    }


    /**
     * Returns the current request organization when it is among the permitted ones, else the first
     * permitted id, and null when the user has none; for example permitted [7, 9] with request org
     * 9 gives 9, with request org 4 gives 7.
     */
    protected Long getDefaultOrg() {
        Long orgid = null;
        List<Long> orgIds = getPermOrg();
        if (orgIds.size() > 0) {
            if (orgIds.contains(RequestContext.get().getOrgId())) {
                orgid = RequestContext.get().getOrgId();
            } else {
                orgid = orgIds.get(0);
            }
        }
        return orgid;
    }

    /**
     * Resolves the permitted organizations from the parent view's app and entity; without a parent
     * view, or when the query returns no data, it returns an empty list.
     */
    protected List<Long> getPermOrg() {
        long userId = RequestContext.get().getCurrUserId();

        IFormView view = this.getView().getParentView();
        if (view != null) {
            String appNumber = view.getFormShowParameter().getAppId();
            String appId = null;
            String entityid = view.getEntityId();
            // For a list parent the bill form id replaces the view's entity id.
            if (view instanceof ListView) {
                entityid = ((ListView) view).getBillFormId();
            }
            if (!StringUtils.isBlank(appNumber)) {
                try {
                    // If looking up the app by number throws, the app id is taken from the entity
                    // metadata instead; when the app number is blank, appId stays null and is
                    // passed as such.
                    appId = AppMetadataCache.getAppInfo(appNumber).getId();
                } catch (Exception ex) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
                    appId = mainEntityType.getAppId();
                }
            }

            TaxResult<List<Long>> result = TaxcCombineDataServiceHelper
                    .queryOrgIdByViewWithPerm(userId, appId, entityid, DOCOMPARE_PERMITEM, "10");
            return CollectionUtils.isNotEmpty(result.getData()) ? result.getData()
                    : new ArrayList<>(0);
        } else {
            return new ArrayList(0);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        if (operate.getOperateKey().equals("docompare")) {

            String formid = this.getView().getFormShowParameter().getCustomParam("formid");
            // formid must name a known DataCompareFormEnum, since getCompareParams reads the
            // scheme id from it without a null check.
            if (StringUtils.isEmpty(formid) || DataCompareFormEnum.getEnum(formid) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据比对失败，数据比对方案获取失败。","DataCompareOpFormPlugin_0","taxc-tdm-formplugin"));
                args.setCancel(true);
                return;
            }

            // 校验期间
            Date startPeriod = (Date) this.getModel().getValue("startperiod");
            Date endPeriod = (Date) this.getModel().getValue("endperiod");
            // The order check runs only when both dates are set; a missing date passes here.
            if (!ObjectUtils.isEmpty(startPeriod) && !ObjectUtils.isEmpty(endPeriod)) {
                if (startPeriod.after(endPeriod)) {
                    this.getView().showTipNotification(ResManager.loadKDString("会计期间起不能大于会计期间止。","DataCompareOpFormPlugin_1","taxc-tdm-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // Runs only after the docompare operation reported success, so a cancelled or failed
        // operation never reaches the duplicate check.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess() && args.getOperateKey().equals("docompare")) {

            if(this.checkDuplicateTask()) {
                // The callback id "docompare" is what confirmCallBack matches before submitting.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("docompare", this);
                String msg = ResManager.loadKDString("已存在相同数据范围的执行中任务，确认继续执行当前数据比对任务？","DataCompareOpFormPlugin_2","taxc-tdm-formplugin");
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            } else {
                this.submitDataCompareJob();
            }
        }
    }

    private void submitDataCompareJob() {
        try {
            // Parameters are rebuilt here, so when the duplicate check ran first, getCompareParams
            // is called twice with the same form values.
            Map<String,Object> params = getCompareParams();
            DataCompareBizBusiness.submitDataCompareJob(params);
            String msg = ResManager.loadKDString("已生成数据比对任务，点击数据比对结果按钮查看任务状态。","DataCompareOpFormPlugin_3","taxc-tdm-formplugin");
            // The message goes to the parent both as returned data and as the view's return data
            // before the dialog closes.
            this.getView().returnDataToParent(msg);
            this.getView().setReturnData(msg);
            this.getView().close();
        } catch (Exception e) {
            logger.error("【涉税数据比对】生成数据比对任务失败。",ExceptionUtils.getExceptionStackTraceMessage(e));
            String msg = ResManager.loadKDString("生成数据比对任务失败。","DataCompareOpFormPlugin_4","taxc-tdm-formplugin");
            this.getView().showErrorNotification(msg);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);

        // Only a Yes result on the "docompare" callback submits; any other answer leaves the
        // dialog open without submitting.
        boolean isOK = Objects.equals(MessageBoxResult.Yes, e.getResult());
        if("docompare".equalsIgnoreCase(e.getCallBackId()) && isOK) { // 提交执行任务
            this.submitDataCompareJob();
        }
    }

    // 检查是否已存在相同数据范围的执行中任务
    private boolean checkDuplicateTask() {
        // Scans the results getOnTheWayResult returns for the current scheme; rows with a blank
        // datarange_tag are skipped, each tag is parsed as a JSON map, and the first overlapping
        // range ends the scan with true.
        Map<String,Object> params = getCompareParams();
        Long schemeid = (Long) params.get("schemeid");
        DynamicObjectCollection coll = DataCompareDataBusiness.getOnTheWayResult(schemeid);
        String dataRangeText = null;
        Map<String, Object> dataRange;
        for (DynamicObject result : coll) {
            dataRangeText = result.getString("datarange_tag");
            if (StringUtils.isNotBlank(dataRangeText)) {
                dataRange = SerializationUtils.fromJsonString(dataRangeText, HashMap.class);
                if (hasDuplicateDataRange(dataRange, params)) { // 是否包含相同数据范围的任务
                    return true;
                }
            }
        }
        return false;
    }

    // 判断是否存在相同数据范围的数据比对任务
    private boolean hasDuplicateDataRange(Map<String,Object> dataRange, Map<String,Object> params) {
        // 复制参数列表，避免交集运算影响后续任务的比较
        List<Long> orgIds = new ArrayList<>((List<Long>)params.getOrDefault("orgIds", Collections.emptyList()));
        List<Long> bookTypeIds = new ArrayList<>((List<Long>)params.getOrDefault("bookTypeIds", Collections.emptyList()));
        List<Long> periodIds = new ArrayList<>((List<Long>)params.get("periodIds"));
        List<String> rootAccountNumbers = (List<String>)params.get("rootAccountNumbers");

        // The stored ids are read as string lists and converted to Long, so retainAll compares
        // Long with Long and can find matches.
        List<Long> orgIds_db = ObjectUtils.toLongList((List<String>)dataRange.get("orgIds"));
        List<Long> bookTypeIds_db = ObjectUtils.toLongList((List<String>)dataRange.get("bookTypeIds"));
        List<Long> periodIds_db = ObjectUtils.toLongList((List<String>)dataRange.get("periodIds"));
        List<String> rootAccountNumbers_db = (List<String>)dataRange.get("rootAccountNumbers");

        // Ranges overlap when organizations, book types and periods each share at least one id;
        // accounts then overlap when either side has no account list or both share a number.
        // Example: orgs [1,2] vs [2,3], book types [5] vs [5], periods [10] vs [10,11] and no
        // accounts gives true; a form without orgIds falls back to an empty list and gives false.
        orgIds.retainAll(orgIds_db);
        bookTypeIds.retainAll(bookTypeIds_db);
        periodIds.retainAll(periodIds_db);
        if(orgIds.size()>0 && bookTypeIds.size()>0 && periodIds.size()>0) {
            if(CollectionUtils.isEmpty(rootAccountNumbers) || CollectionUtils.isEmpty(rootAccountNumbers_db)) {
                return true;
            }
            // Copied before intersecting so the parameter list stays whole for the next stored
            // task.
            rootAccountNumbers = new ArrayList<>(rootAccountNumbers);
            rootAccountNumbers.retainAll(rootAccountNumbers_db);
            if(rootAccountNumbers.size()>0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取数据比对任务参数信息
     */
    protected Map<String, Object> getCompareParams() {
        // Keys orgIds, bookTypeIds and rootAccountNumbers are left out when their fields are
        // empty, while schemeid, both periods and periodIds are always present.
        Map<String,Object> compareParams = new HashMap<>();

        String entityid = this.getView().getFormShowParameter().getCustomParam("formid");
        compareParams.put("schemeid", DataCompareFormEnum.getEnum(entityid).getScheme().getId()); // 数据比对方案ID

        List<DynamicObject> orgs = (List<DynamicObject>) this.getModel().getValue("org");
        if(CollectionUtils.isNotEmpty(orgs)) {
            // Each entry of the multi-value org field carries the organization id under its
            // fbasedataid reference.
            List<Long> orgIds = orgs.stream().map(v -> v.getLong("fbasedataid.id")).collect(Collectors.toList());
            compareParams.put("orgIds", orgIds); // 组织
        }

        Date startPeriodDate = this.getModel().getDataEntity().getDate("startperiod");
        // Periods are passed as year-month strings in yyyyMM form, and getPeriods turns the range
        // into accounting period ids.
        String startPeriod = DateUtils.format(startPeriodDate,"yyyyMM");
        compareParams.put("startPeriod", startPeriod); // 开始期间

        Date endPeriodDate = this.getModel().getDataEntity().getDate("endperiod");
        String endPeriod = DateUtils.format(endPeriodDate,"yyyyMM");
        compareParams.put("endPeriod", endPeriod); // 结束期间

        DynamicObjectCollection periods = DataCompareDataBusiness.getPeriods(startPeriod, endPeriod);
        List<Long> periodIds = periods.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        compareParams.put("periodIds", periodIds); // 会计期间ID

        String bookTypes = this.getModel().getDataEntity().getString("booktype");
        if(StringUtils.isNotEmpty(bookTypes)) {
            // The stored value is a comma-separated id list; empty pieces are dropped, so
            // ",12,34," yields [12, 34].
            List<String> idList = Arrays.asList(bookTypes.split(","));
            List<Long> bookTypeIds = idList.stream().filter(v -> StringUtils.isNotEmpty(v)).map(v -> Long.valueOf(v)).collect(Collectors.toList());
            compareParams.put("bookTypeIds", bookTypeIds); // 账簿类型ID
        }

        List<DynamicObject> accounts = (List<DynamicObject>) this.getModel().getValue("account");
        if(CollectionUtils.isNotEmpty(accounts)) {
            // Accounts are identified by number rather than id, matching the rootAccountNumbers
            // compared in hasDuplicateDataRange.
            List<String> rootAccountNumbers = accounts.stream().map(v -> v.getString("fbasedataid.number")).collect(Collectors.toList());
            compareParams.put("rootAccountNumbers", rootAccountNumbers); // 科目代码
        }

        return compareParams;
    }

}
