/*
 * Shows one saved financial report (a tdm_finance_main record whose id arrives as the sbbid custom
 * parameter) as an editable grid and writes edits back. On creation it copies the report's header
 * fields into the model, rebuilds the grid rows from the report's template, and fills amounts from
 * the stored detail records. It also caches the report id, template type and account book type in
 * the page cache for later steps. After binding it checks a specific permission and takes a mutex
 * on the report id so only one user edits it at a time. beforeDoOperation cancels save while
 * another user holds that lock, and pageRelease releases it. After save, main and detail records
 * are rebuilt from the grid and passed to FinanceRptBusiness.
 */
package kd.taxc.tdm.formplugin.finance;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.DataMutexImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.user.UserDataServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.finance.FinanceRptBusiness;
import kd.taxc.tdm.common.util.DBUtils;
import kd.taxc.tdm.common.util.PermissionUtils;
import kd.taxc.tdm.formplugin.constant.FinanceReportMappingEnum;
import kd.taxc.tdm.formplugin.utils.FinanceTemplateUtils;

@SdkDeprecated
public class FinanceRptShowPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(FinanceRptShowPlugin.class);

    /**
     * Custom parameter key for the id of the report to show; when it is blank nothing is loaded or
     * cached, so afterBindData finds no id and takes no lock.
     */
    private static final String SBBID = "sbbid";
    private static final String BAR_SAVE = "bar_save";
    private static final String TOOL_BARAP = "toolbarap";
    private static final String ENTRY_ENTITY = "entryentity";
    // 行类型
    private static final String ITEM_TYPE = "itemtype";
    /**
     * Property path to the id of a row's report item; its string form is the key used to match
     * grid rows and template rows with stored detail records.
     */
    private static final String RPT_ITEM = "item.id";
    // 缓存申报表信息
    private static final String CACHE_SBBID = "cache_sbbid";
    // 缓存申报表类型
    private static final String CACHE_TYPE_KEY = "cache_type_key";
    /**
     * Used both as the model field name and as the page cache key for the account book type as it
     * was loaded, so createMainDatas can tell whether the user changed it.
     */
    private static final String CACHE_ACCOUNTBOOKSTYPE = "accountbookstype";

    private static final String TDM_FINANCE_MAIN = "tdm_finance_main";
    private static final String TDM_FINANCE_TEMPLATE = "tdm_finance_template";
    private static final String TDM_FINANCE_DETAIL = "tdm_finance_detail";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(TOOL_BARAP);
    }

    /**
     * All five generic amount columns and the special hbsyzqybdb columns start hidden;
     * showAmountField, called from buildReportItem, later shows only those that the template type
     * maps to.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 隐藏默认的金额字段
        getView().setVisible(Boolean.FALSE, "amount1", "amount2", "amount3", "amount4", "amount5");
        // 隐藏特殊类型的金额字段
        setFieldShow(FinanceReportMappingEnum.getAmountFieldByType("hbsyzqybdb"), Boolean.FALSE);

        // 显示到界面
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (StringUtils.isNotBlank(customParams.get(SBBID))) {
            Long id = Long.parseLong(String.valueOf(customParams.get(SBBID)));
            DynamicObject object = BusinessDataServiceHelper.loadSingle(id, TDM_FINANCE_MAIN);
            getModel().setValue("org", object.get("org"));
            getModel().setValue("period", object.getDate("skssqq"));

            getModel().setValue("type", object.get("templatetype"));
            getModel().setValue("template", object.get("template"));
            getModel().setValue("accountbookstype", object.get("accountbookstype"));
            getModel().setValue("isadjust", object.get("isadjust"));
            getModel().setValue("adjperi", object.get("adjperi"));

            // 根据申报表类型和申报表ID查询单据行体数据
            String type = object.getString("templatetype.id");
            // Stored detail rows keyed by report item id; the template is only expanded when the
            // report has one, otherwise the grid stays empty.
            Map<String, DynamicObject> reportDatas = FinanceTemplateUtils.queryReportDatas(type, id);
            if (object.get("template") != null) {
                buildReportItem(type, object.getLong("template.id"), reportDatas);
            }
            // These cache entries are read back by save and lock handling; CACHE_SBBID must be set
            // here, before afterBindData passes it to requireLock.
            getPageCache().put(CACHE_TYPE_KEY, type);
            getPageCache().put(CACHE_ACCOUNTBOOKSTYPE, object.getString("accountbookstype"));
            getPageCache().put(CACHE_SBBID, String.valueOf(id));
            // 数据来源为xttb时只能查看，无法编辑
            if ("xttb".equals(object.getString("datasource"))) {
                // Keys here are literals; they match BAR_SAVE and ENTRY_ENTITY, so the header
                // group, save button and grid all become read-only.
                getView().setEnable(Boolean.FALSE, "bar_save", "fs_baseinfo", "entryentity");
            }
        }
        // Runs whether or not a report was loaded.
        updateHeightLimit();
    }

    @Override
    public void afterBindData(EventObject e) {
        // Permission is checked against the parent view rather than this form.
        boolean hasSpecificPerm = PermissionUtils.hasSpecificPerm(getView().getParentView(), "4715a0df000000ac");
        // Without the permission the form becomes view-only and save is disabled, but the lock
        // below is still requested.
        if (!hasSpecificPerm) {
            // 没有权限时仅提供查看功能
            getView().setStatus(OperationStatus.VIEW);
            getView().setEnable(Boolean.FALSE, BAR_SAVE);
        }

        // 加锁
        requireLock(getPageCache().get(CACHE_SBBID));

        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    /**
     * Turns off the grid's height limit by pushing heightLimit=false into the control metadata at
     * runtime.
     */
    private void updateHeightLimit() {
        Map<String, Object> map = new HashMap<>();
        // 去掉表格的高度限制
        map.put("heightLimit", false);
        getView().updateControlMetadata(ENTRY_ENTITY, map);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs after the platform's save operation; what this plugin persists is built from the
        // grid and the cached ids, and the notification reflects only the result of
        // saveFinanceRptData.
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(itemKey)) {
            // 保存数据
            String sbbid = getPageCache().get(CACHE_SBBID);
            // Main records are built before detail records; if createEntryDatas throws on an
            // overlong amount, saveFinanceRptData is not reached and no notification is shown.
            List<DynamicObject> mainDatas = createMainDatas(sbbid);
            List<DynamicObject> entryDatas = createEntryDatas(sbbid);
            if (FinanceRptBusiness.saveFinanceRptData(mainDatas, entryDatas)) {
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FinanceRptShowPlugin_0", "taxc-tdm-formplugin", 
                        new Object[0]));
            } else {
                getView().showErrorNotification(ResManager.loadKDString("保存失败。", "FinanceRptShowPlugin_1", "taxc-tdm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 组装申报表数据
     * @param sbbid 申报表ID
     * @return list
     */
    private List<DynamicObject> createEntryDatas(String sbbid) {
        // Each grid row yields one detail record: the stored record for its item, updated in
        // place, or a new record tied to the report. An empty grid yields an empty list.
        List<DynamicObject> list = new ArrayList<>();
        DynamicObjectCollection entry = getModel().getEntryEntity(ENTRY_ENTITY);
        if (!entry.isEmpty()) {
            String type = getPageCache().get(CACHE_TYPE_KEY);
            String entityName = FinanceReportMappingEnum.getEntityNameByType(type);
            List<String> amountFields = FinanceReportMappingEnum.getAmountFieldByType(type);
            // 根据申报表类型和申报表ID查询单据行体数据
            Map<String, DynamicObject> reportDatas = FinanceTemplateUtils.queryReportDatas(type, Long.parseLong(sbbid));

            for (DynamicObject row : entry) {
                String itemkey = row.getString(RPT_ITEM);
                DynamicObject itemObj = null;
                // A row whose item already has a stored record reuses it, keeping its id, so no
                // duplicate is created.
                if (!reportDatas.isEmpty() && reportDatas.containsKey(itemkey)) {
                    itemObj = reportDatas.get(itemkey);
                    setAmountValue(type, amountFields, itemObj, row);
                    list.add(itemObj);
                } else {
                    // 新建行体数据
                    itemObj = BusinessDataServiceHelper.newDynamicObject(entityName);
                    // A fresh long id is obtained for the entity; ewblxh and reportitem both take
                    // the row's item id.
                    Long id = DBUtils.getLongId(entityName);
                    itemObj.set("id", id);
                    itemObj.set("sbbid", sbbid);
                    itemObj.set("ewblxh", row.get(RPT_ITEM));
                    itemObj.set("reportitem", row.get(RPT_ITEM));
                    setAmountValue(type, amountFields, itemObj, row);
                    list.add(itemObj);
                }
            }
        }
        return list;
    }

    /**
     * The i-th mapped field normally reads grid column amount(i+1). For syzqybdb and hbsyzqybdb
     * the grid has columns named like the fields themselves, so the field name is the key. For
     * example, with mapped fields [a, b], a normal type copies amount1 into a and amount2 into b.
     */
    private void setAmountValue(String type, List<String> amountFields, DynamicObject itemObj, DynamicObject row) {
        // 设置基础金额字段
        for (int i = 0; i < amountFields.size(); i++) {
            String field = amountFields.get(i);
            String key = "amount" + (i + 1);
            // 特殊类型处理
            if ("syzqybdb".equals(type) || "hbsyzqybdb".equals(type)) {
                key = field;
            }
            Object value = row.get(key);
            // The cell value must be non-null for toString; the first overlong value throws a
            // KDBizException, which stops the whole save.
            boolean checkAmountValue = checkAmountValue(value.toString());
            if (!checkAmountValue) {
                throw new KDBizException(ResManager.loadKDString(" 金额整数位长度不能超过13位。", 
                        "FinanceRptShowPlugin_2", "taxc-tdm-formplugin", new Object[0]));
            }
            itemObj.set(field, value);
        }
    }

    /**
     * 判断整数位是否超过13位
     * @param value 金额值
     * @return 未超过时返回true
     */
    private boolean checkAmountValue(String value) {
        // The position of the first '.' is taken as the count of integer digits. For example,
        // "1234567890123.45" has its '.' at index 13 and passes, while "12345678901234.5" has it
        // at index 14 and fails. A value without '.' is all integer digits; a leading '-' is none.
        int index = value.indexOf('.');
        if (index < 0) {
            index = value.length();
        }
        return (value.startsWith("-") ? index - 1 : index) <= 13;
    }

    /**
     * 生成主表数据
     * @param sbbid 申报表ID
     * @return 申报表数据
     */
    private List<DynamicObject> createMainDatas(String sbbid) {
        // Only when the account book type differs from the cached one is the main record returned
        // in the list, carrying the new type, modifier and modify date. Otherwise only modifier
        // and modify date are set and saved right here, and an empty list is returned.
        List<DynamicObject> list = new ArrayList<>();
        // 更新modifier modifydate
        String accountbookstype = (String) getModel().getValue(CACHE_ACCOUNTBOOKSTYPE);
        if (!accountbookstype.equals(getPageCache().get(CACHE_ACCOUNTBOOKSTYPE))) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(TDM_FINANCE_MAIN, 
                    "modifier,modifydate,id,accountbookstype", new QFilter[] {new QFilter("id", "=", Long.parseLong(sbbid))});
            if (dynamicObject != null) {
                dynamicObject.set("accountbookstype", accountbookstype);
                dynamicObject.set("modifier", UserServiceHelper.getCurrentUserId());
                dynamicObject.set("modifydate", new Date());
                list.add(dynamicObject);
            }
        } else {
            // Only the listed properties are loaded, so the immediate save touches no other fields
            // of the record.
            DynamicObject financeData = BusinessDataServiceHelper.loadSingle(TDM_FINANCE_MAIN, "modifier,modifydate,id", 
                    new QFilter[] {new QFilter("id", "=", Long.parseLong(sbbid))});
            if (financeData != null) {
                financeData.set("modifier", UserServiceHelper.getCurrentUserId());
                financeData.set("modifydate", new Date());
                SaveServiceHelper.save(new DynamicObject[] {financeData});
            }
        }
        return list;
    }

    /**
     * 根据当前类型构建模板行体信息
     *
     * @param type
     *            type
     * @param templateId
     *            模板id
     */
    private void buildReportItem(String type, Long templateId, Map<String, DynamicObject> reportDatas) {
        // Column visibility and headers are set first; then the template's rows replace all grid
        // rows, one per template entry, in template order.
        showAmountField(type);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(templateId, TDM_FINANCE_TEMPLATE);
        DynamicObjectCollection entryColl = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        // A template with no rows leaves the existing grid untouched, though showAmountField has
        // already changed column visibility.
        if (entryColl.size() > 0) {
            IDataModel model = getModel();
            // beginInit and endInit bracket the bulk writes so they are applied as initialization;
            // updateView then pushes the rebuilt grid to the client.
            model.beginInit();
            model.deleteEntryData(ENTRY_ENTITY);
            model.batchCreateNewEntryRow(ENTRY_ENTITY, entryColl.size());
            List<String> amountFields = FinanceReportMappingEnum.getAmountFieldByType(type);
            for (int i = 0; i < entryColl.size(); i++) {
                DynamicObject itemObj = entryColl.get(i);
                getModel().setValue(ITEM_TYPE, itemObj.get(ITEM_TYPE), i);
                getModel().setValue("item", itemObj.get(RPT_ITEM), i);
                getModel().setValue("rownumber", itemObj.get("rownumber"), i);

                String itemkey = itemObj.getString(RPT_ITEM);
                // 明细
                if (reportDatas.containsKey(itemkey)) {
                    DynamicObject reportData = reportDatas.get(itemkey);
                    for (int y = 0; y < amountFields.size(); y++) {
                        String field = amountFields.get(y);
                        // 特殊类型的特殊处理
                        if ("syzqybdb".equals(type) || "hbsyzqybdb".equals(type)) {
                            getModel().setValue(field, reportData.getBigDecimal(field), i);

                        } else {
                            // Example: the third mapped field (y = 2) is shown in generic column
                            // amount3, matching the header set by showAmountField.
                            getModel().setValue("amount" + (y + 1), reportData.getBigDecimal(field), i);
                        }
                    }
                }
            }
            model.endInit();
            getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * 显示对应属性数值字段
     *
     * @param type
     *            type
     */
    private void showAmountField(String type) {
        // Only mapped fields that have a display name for the type are shown. For normal types the
        // generic column at the same position takes that name as its header, so a field's column
        // follows its index in the mapping list.
        List<String> amountFields = FinanceReportMappingEnum.getAmountFieldByType(type);
        Map<String, LocaleString> nameMap = FinanceTemplateUtils.queryEntityFieldName(type);

        EntryGrid entry = this.getControl(ENTRY_ENTITY);
        for (int i = 0; i < amountFields.size(); i++) {
            String field = amountFields.get(i);
            if (nameMap.containsKey(field)) {
                if ("syzqybdb".equals(type) || "hbsyzqybdb".equals(type)) {
                    getView().setVisible(Boolean.TRUE, field);
                } else {
                    entry.setColumnProperty("amount" + (i + 1), "header", nameMap.get(field));
                    getView().setVisible(Boolean.TRUE, "amount" + (i + 1));
                }
            }
        }
    }

    /**
     * A null or empty list changes nothing.
     */
    private void setFieldShow(List<String> fileds, Boolean status) {
        if (fileds != null && fileds.size() > 0) {
            for (String field : fileds) {
                getView().setVisible(status, field);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = ((FormOperate) args.getSource());
        String operateKey = formOperate.getOperateKey();
        // Save is cancelled only when another user holds this report's lock; it proceeds when the
        // current user holds it, when no lock exists, or when no report id is cached.
        if (StringUtil.equalsIgnoreCase("save", operateKey) && checkLock(getPageCache().get(CACHE_SBBID))) {
            args.setCancel(true);
        }

    }

    @Override
    public void pageRelease(EventObject e) {
        // 解锁
        releaseLock();
    }

    /**
     * Returns true, after showing whose lock it is, only when a lock record exists for the report
     * and belongs to a different user. A blank id or no lock returns false. If the user name
     * cannot be resolved, the tip shows an empty name.
     */
    protected boolean checkLock(String sbbId) {
        if (StringUtil.isEmpty(sbbId)) {
            return false;
        }
        DataMutexImpl dataMutex = new DataMutexImpl();
        Map<String, String> lockInfo = dataMutex.getLockInfo(sbbId, "default_netctrl", TDM_FINANCE_DETAIL);
        if (lockInfo != null && !lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
            String username = "";
            TaxResult<String> result = UserDataServiceHelper.queryUserNameByIds(
                    Long.valueOf(lockInfo.get("userid")));
            if (result != null && result.isSuccess()) {
                username = result.getData();
            }
            getView().showTipNotification(String.format(ResManager.loadKDString("%s正在编辑该记录，请稍后再试或联系管理员。",
                    "FinanceRptShowPlugin_3", "taxc-tdm-formplugin", new Object[0]), username));
            return true;
        }
        return false;
    }

    /**
     * Any lock recorded by this page is released first, then the report's save lock is requested.
     * On success the id is remembered under id_lock for releaseLock, and the grid and account book
     * type are enabled. On failure they are disabled only if checkLock confirms that another user
     * holds the lock.
     */
    protected void requireLock(String sbbid) {
        if (sbbid == null) {
            return;
        }
        releaseLock();
        boolean newMutexLocked;
        StringBuilder lockedUserName = new StringBuilder();
        newMutexLocked = MutexHelper.require(TDM_FINANCE_DETAIL, sbbid, "save", false, lockedUserName);
        if (!newMutexLocked) {
            boolean checkLock = checkLock(sbbid);
            if (checkLock) {
                // CACHE_ACCOUNTBOOKSTYPE doubles here as the key of the account book type control.
                getView().setEnable(Boolean.FALSE, new String[]{ENTRY_ENTITY, CACHE_ACCOUNTBOOKSTYPE});
            }
        } else {
            getPageCache().put("id_lock", sbbid);
            getView().setEnable(Boolean.TRUE, new String[]{ENTRY_ENTITY, CACHE_ACCOUNTBOOKSTYPE});
        }
    }

    /**
     * Releases only the lock this page recorded, and only while the lock info still names the
     * current user. A blank id or the literal string "null" is ignored.
     */
    protected void releaseLock() {
        String lockId = getPageCache().get("id_lock");
        if (StringUtil.isNotEmpty(lockId) && !"null".equalsIgnoreCase(lockId)) {
            DataMutexImpl dataMutex = new DataMutexImpl();
            Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "default_netctrl", TDM_FINANCE_DETAIL);
            // Comparing user ids keeps this page from releasing a lock taken by someone else on
            // the same report.
            if (lockInfo != null
                    && lockInfo.get("userid").equals(String.valueOf(RequestContext.get().getCurrUserId()))) {
                MutexHelper.release(TDM_FINANCE_DETAIL, "save", lockId);
            }
        }
    }

}
