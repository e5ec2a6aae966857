/*
 * Drives an entry form that collects people from a dialog into the entryentity grid and computes
 * each row's amounts from the header amount dekcbzje and the row's month counts. It also keeps one
 * summary row per type code in entryentity1, plus a header total per type. Changing org,
 * startdate, enddate or tsqttype validates the header through TsqtReductService. It then either
 * reopens an existing bill for that combination or loads dekcbzje, whose change recomputes every
 * row. The newentry operation opens tdm_tsqtxx_dialog, and closedCallBack turns its JSON result
 * into grid rows. Each change to detail rows ends in updateSumData, which rebuilds the summary
 * rows.
 */
package kd.taxc.tdm.formplugin.yhgl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tdm.business.yhgl.TsqtReductService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TsqtReductPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private final static String ENTRYENTITY = "entryentity";
    /**
     * Maps a row type code to the header field that holds that type's total. HJ_TYPE_MAP is its
     * exact inverse, and both must change together or totals and summary rows stop matching.
     */
    private static final Map<String, String> TYPE_HJ_MAP = new HashMap<String, String>() {
        {
            put("1", "zzjytysb");
            put("2", "jdlkpkrk");
            put("3", "djsybnysry");
        }
    };
    private static final Map<String, String> HJ_TYPE_MAP = new HashMap<String, String>() {
        {
            put("zzjytysb", "1");
            put("jdlkpkrk", "2");
            put("djsybnysry", "3");
        }
    };

    private TsqtReductService service = new TsqtReductService();

    /**
     * Replaces the service used by every query and calculation; it must be called before any event
     * that uses the service.
     */
    protected void setTsqtReductService(TsqtReductService service) {
        this.service = service;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same plugin instance listens for F7 selection on both org and sjgzyfs;
        // beforeF7Select tells them apart by property name.
        BasedataEdit base = this.getView().getControl("org");
        if (Objects.nonNull(base)) {
            base.addBeforeF7SelectListener(this);
        }
        base = this.getView().getControl("sjgzyfs");
        if (Objects.nonNull(base)) {
            base.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Adding and removing rows starts disabled; propertyChanged enables it only once org, both
        // dates and tsqttype all have values.
        this.getView().setEnable(Boolean.FALSE, "tb_new", "tb_del");
        IFormView view = this.getView();
        Long orgId = RequestContext.get().getOrgId();
        String inited = getPageCache().get("inited");
        // 默认组织
        if (StringUtils.isBlank(inited)) {
            long userId = RequestContext.get().getCurrUserId();
            String entityid = view.getEntityId();
            String appid = view.getFormShowParameter().getAppId();
            this.getModel().setValue("org", service.defualtOrg(orgId, userId, appid, entityid));
            this.getPageCache().put("inited", "true");
        }

        //默认本月
        Date now = new Date();
        Date startDate = DateUtils.getFirstDateOfMonth(now);
        Date endDate = DateUtils.getLastDateOfMonth2(now);

        // The dates are set inside a beginInit/endInit bracket, treated as initialization rather
        // than user edits, so the loading logic in propertyChanged is not run for them.
        // updateCache and updateView then push the values to the screen.
        getModel().beginInit();
        this.getModel().setValue("startdate", startDate);
        this.getModel().setValue("enddate", endDate);
        getModel().endInit();
        getModel().updateCache();
        getView().updateView("startdate");
        getView().updateView("enddate");

        if (this.getModel().getValue("org") != null) {
            FieldTip fieldTip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "org", "");
            fieldTip.setSuccess(true);
            this.getView().showFieldTip(fieldTip);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        DynamicObject orgDyn = (DynamicObject) model.getValue("org");
        Long orgId = orgDyn == null ? null : orgDyn.getLong("id");

        // When the license check's data is true, the message is shown and org is cleared, which
        // fires this method again with a null org.
        if ("billno".equals(name) && orgId != null) {
            TaxResult<Boolean> r = TaxcLicenseCheckDataServiceHelper.check(orgId, "tcvat");
            if (r.getData()) {
                this.getView().showTipNotification(r.getMessage());
                this.getModel().setValue("org", null);
                return;
            }
        }

        // The toolbar is disabled whenever any of the four key fields is empty. The loading branch
        // below runs only when all are set and the changed field is one of the dates or the type.
        if (model.getValue("org") == null ||
                model.getValue("startdate") == null ||
                model.getValue("enddate") == null ||
                model.getValue("tsqttype") == null) {
            this.getView().setEnable(Boolean.FALSE, "tb_new", "tb_del");
        } else if ("startdate".equals(name) || "enddate".equals(name) || "tsqttype".equals(name)) {

            this.getView().setEnable(Boolean.TRUE, "tb_new", "tb_del");
            // A non-blank message from checkData invalidates the header. The grid is emptied and
            // the summary rows are rebuilt from the empty grid before the error is shown.
            String msg = service.checkData(model.getDataEntity());
            if (StringUtils.isNotBlank(msg)) {
                getModel().deleteEntryData(ENTRYENTITY);
                this.getView().setEnable(Boolean.FALSE, "tb_new", "tb_del");
                updateSumData();
                this.getView().showErrorNotification(msg);
                return;
            }

            Date startdate = (Date) model.getValue("startdate");
            Date enddate = (Date) model.getValue("enddate");
            String tsqttype = (String) model.getValue("tsqttype");
            Long pkid = service.queryTsqtReductId(orgId, startdate, enddate, tsqttype);

            // 已有单据则打开该单据
            showBill(pkid);
            if (pkid != null) {
                return;
            }
            BigDecimal dekcbzje = service.queryDekcbzje(orgId, startdate, tsqttype);
            // Setting dekcbzje fires propertyChanged again for dekcbzje, which recalculates every
            // existing row and the totals.
            getModel().setValue("dekcbzje", dekcbzje);
        }

        if ("startdate".equals(name) || "enddate".equals(name)) {
            Date startdate = (Date) model.getValue("startdate");
            Date enddate = (Date) model.getValue("enddate");
            if (startdate != null && enddate != null) {
                // Only a notification is shown for a range that is not one whole month; the dates
                // are kept as entered.
                if (!service.validDate(startdate, enddate)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择一个完整月份", "TsqtReductPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                }
            }
        }

        // Rows are recalculated with the header dekcbzje inside one init bracket, then the grid
        // view and the totals are refreshed once.
        if ("dekcbzje".equals(name) || "sjgzyfs".equals(name)) {
            int count = getModel().getEntryRowCount(ENTRYENTITY);
            getModel().beginInit();
            for (int i = 0; i < count; i++) {
                updateEntryJmed((BigDecimal) getModel().getValue("dekcbzje"), i);
            }
            getModel().endInit();
            getView().updateView("entryentity");
            updateSumData();
        } else if (HJ_TYPE_MAP.containsKey(name)) {
            String type = HJ_TYPE_MAP.get(name);
            // A change to a per-type header total is copied into that type's summary row.
            // needCreate is false, so no summary row is created when none exists for the type.
            int sumEntryIndex = findSumEntryIndex(type, false);
            if (sumEntryIndex != -1) {
                getModel().setValue("bqcjjmed", getModel().getValue(name), sumEntryIndex);
            }
        } else if ("tsqttype".equals(name)) {
            // 切换类型时清空分录数据
            getModel().deleteEntryData(ENTRYENTITY);
            updateSumData();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate opt = (FormOperate) args.getSource();
        String operateKey = opt.getOperateKey();
        if ("newentry".equals(operateKey)) {
            // The platform's own add-row is always cancelled. Rows are added only through the
            // dialog's close callback, and nothing opens when org is empty or the permission
            // check's data is null or false.
            args.setCancel(true);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                return;
            }
            long orgId = org.getLong("id");
            long currUserId = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            TaxResult<Boolean> rs = PermDataServiceHelper.checkPermission(currUserId, orgId, appId, "tdm_tsqt_reduct", "1/P6D+PRBN4Z");
            if (rs.getData() == null || !rs.getData()) {
                return;
            }

            FormShowParameter parameter = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("orgId", org.getString("id"));
            customParams.put("tsqttype", this.getModel().getValue("tsqttype"));

            customParams.put("startdate", DateUtils.format((Date) this.getModel().getValue("startdate"), "yyyy-MM-dd"));

            // The current rows' specialid values are passed comma-joined, for example "11,12", so
            // the dialog receives the ids already in the grid.
            customParams.put("selectIds", this.getModel().getEntryEntity(ENTRYENTITY).stream().map(o -> o.getString("specialid")).collect(Collectors.joining(",")));

            // 主单id
            customParams.put("mainId", this.getModel().getDataEntity().getString("id"));

            CloseCallBack closeCallBack = new CloseCallBack(this, "tdm_tsqtxx_dialog");
            parameter.setCloseCallBack(closeCallBack);
            parameter.setCustomParams(customParams);
            parameter.setFormId("tdm_tsqtxx_dialog");
            // The dialog opens non-modally, and its result returns through closedCallBack under
            // the action id tdm_tsqtxx_dialog.
            parameter.getOpenStyle().setShowType(ShowType.NonModal);
            this.getView().showForm(parameter);

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("org".equals(name)) {

            long userId = RequestContext.get().getCurrUserId();
            String entityid = this.getView().getEntityId();
            String appid = this.getView().getFormShowParameter().getAppId();
            // The org picker is limited to the org ids returned by the service for this user, app
            // and entity.
            List<Long> orgList = service.queryOrgIdsWithPermWithoutSubOrg(userId, appid, entityid);
            evt.getCustomQFilters().add(new QFilter("id", "in", orgList));

        } else if ("sjgzyfs".equals(name)) {

            // 可选月份：大于已查询到的最大月份，且不超过本年可扣除月份
            int rowIndex = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            int bndkcjyfs = (int) getModel().getValue("bndkcjyfs", rowIndex);
            String workyear = (String) getModel().getValue("workyear", rowIndex);
            String maxBndycjyfsStr = service.queryMaxBndycjyfs((Long) getModel().getValue("specialid", rowIndex), workyear, getModel().getDataEntity().getLong("id"));
            int maxBndycjyfs = Integer.parseInt(maxBndycjyfsStr);
            // The allowed month ids run from one above the highest month already used for this
            // person and year up to bndkcjyfs, inclusive. For example, a maximum of 2 and
            // bndkcjyfs of 6 allow 3, 4, 5 and 6, and a maximum at or above bndkcjyfs allows none.
            evt.getCustomQFilters().add(new QFilter("id", "in", IntStream.range(maxBndycjyfs + 1, bndkcjyfs + 1).toArray()));
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Only deletions from the detail grid trigger a rebuild of the summary rows.
        if (ENTRYENTITY.equals(e.getEntryProp().getName())) {
            updateSumData();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();

        if ("tdm_tsqtxx_dialog".equals(actionId)) {
            String rowsJson = (String) evt.getReturnData();
            // The dialog returns a JSON array of maps with id and bndsykcjyfs. A blank return, as
            // on cancel, adds nothing.
            if (StringUtils.isNotBlank(rowsJson)) {
                List<Map> rows = JsonUtil.fromJsonList(rowsJson, Map.class);
                List<Long> ids = new ArrayList<>(rows.size());
                // peek adds every row's id to ids, duplicates included. The map keeps the first
                // bndsykcjyfs seen for a duplicate id because the merge function returns v1.
                Map<Long, Integer> bndsykcjyfsMap = rows.stream()
                        .peek(o -> ids.add(Long.valueOf(o.get("id").toString())))
                        .collect(Collectors.toMap(o -> Long.valueOf(o.get("id").toString()), o -> Integer.valueOf(o.get("bndsykcjyfs").toString()), (v1, v2) -> v1));
                DynamicObject[] data = service.loadSpecialGroupData(ids);
                setEntryData(data, bndsykcjyfsMap);
            }
        }
    }

    private void showBill(Object pkId) {
        // The current show parameter is retargeted to the found bill in edit status, and refresh
        // reloads that bill into the same view. A null id leaves the form as it is.
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
            this.getModel().setValue("id", pkId);
            billShowParameter.setBillStatus(BillOperationStatus.EDIT);
            billShowParameter.setStatus(OperationStatus.EDIT);

            this.getView().invokeOperation("refresh");
        }
    }

    private void setEntryData(DynamicObject[] data, Map<Long, Integer> bndsykcjyfsMap) {
        // All rows are filled inside one init bracket, and the view and totals are refreshed once
        // after the loop.
        getModel().beginInit();
        Date startdate = (Date) getModel().getValue("startdate");
        // The collection year comes from the header start date and is shared by every new row.
        // workyear becomes that year followed by a localized year label, and bndkcjyfs uses the
        // same year.
        int collectYear = DateUtils.getYearOfDate(startdate);
        BigDecimal dekcbzje = (BigDecimal) getModel().getValue("dekcbzje");
        long id = getModel().getDataEntity().getLong("id");
        for (DynamicObject datum : data) {

            Date ssstartmonth = datum.getDate("socialsecuritydate");
            Date leavedate = datum.getDate("terminationdate");

            int index = getModel().createNewEntryRow(ENTRYENTITY);

            long specialId = datum.getLong("id");
            getModel().setValue("specialid", specialId, index);
            // An id missing from the dialog's result gets 0 for bndsykcjyfs.
            getModel().setValue("bndsykcjyfs", bndsykcjyfsMap.getOrDefault(specialId, 0), index);
            getModel().setValue("taxorg", datum.get("org"), index);
            String staffname = datum.getString("name");
            getModel().setValue("staffname", staffname, index);
            getModel().setValue("idnumber", datum.get("cardno"), index);
            getModel().setValue("type", datum.get("specialgrouptype"), index);
            getModel().setValue("certcode", datum.get("discardnumber"), index);
            getModel().setValue("ssstartmonth", ssstartmonth, index);

            String nd = ResManager.loadKDString("年度", "TsqtReductPlugin_1", "taxc-tdm-formplugin", new Object[0]);
            String workyear = collectYear + nd;
            getModel().setValue("workyear", workyear, index);
            getModel().setValue("leavedate", leavedate, index);

            // 本年可减扣月份
            int bndkcjyfs = service.getBndkcjyfs(collectYear, ssstartmonth, leavedate);
            getModel().setValue("bndkcjyfs", bndkcjyfs, index);

            // 实际工作月份数
            int sjgzyfs = service.getSjgzyfs(startdate, ssstartmonth, leavedate);
            getModel().setValue("sjgzyfs", sjgzyfs, index);
            // 按校验结果控制实际工作月份是否可修改
            this.getView().setEnable(!service.sjgzyfsEditCheck(staffname, workyear,
                    sjgzyfs, id), index, "sjgzyfs");

            // 计算减免额
            updateEntryJmed(dekcbzje, index);
        }
        getModel().endInit();
        getView().updateView("entryentity");
        updateSumData();
    }

    private void updateEntryJmed(BigDecimal dekcbzje, int index) {
        String workyear = (String) getModel().getValue("workyear", index);
        int bndkcjyfs = (int) getModel().getValue("bndkcjyfs", index);
        // sjgzyfs is read as a base-data object whose id is the month count; an empty cell counts
        // as 0 months.
        DynamicObject sjgzyfsObj = (DynamicObject) getModel().getValue("sjgzyfs", index);
        int sjgzyfs = 0;
        if (sjgzyfsObj != null) {
            sjgzyfs = sjgzyfsObj.getInt("id");
        }
        Long specialId = (Long) getModel().getValue("specialid", index);
        long id = getModel().getDataEntity().getLong("id");
        //本年可减额
        // dekcbzje * bndkcjyfs / 12
        BigDecimal bnkjmed = dekcbzje.multiply(new BigDecimal(bndkcjyfs)).divide(new BigDecimal("12"), 2, RoundingMode.HALF_UP);
        getModel().setValue("bnkjmed", bnkjmed, index);

        //往月抵扣额
        BigDecimal ycjjmed = service.queryYcjjmed(specialId, workyear, id);
        getModel().setValue("ycjjmed", ycjjmed, index);

        //本期抵扣=dekcbzje*实际工作月份/12-往月抵扣额
        BigDecimal bqkcjjmed = dekcbzje.multiply(new BigDecimal(sjgzyfs))
                .divide(new BigDecimal("12"), 2, RoundingMode.HALF_UP).subtract(ycjjmed);
        getModel().setValue("bqkcjjmed", bqkcjjmed, index);

        // sykcjjmed = bnkjmed - ycjjmed - bqkcjjmed
        getModel().setValue("sykcjjmed", bnkjmed.subtract(ycjjmed).subtract(bqkcjjmed), index);

    }

    /**
     * 计算合计信息
     */
    private void updateSumData() {
        DynamicObjectCollection entryData = getModel().getEntryEntity(ENTRYENTITY);
        // Rows are grouped by their type code, and only codes "1", "2" and "3" are summed; rows
        // with any other code appear in no summary row. A code with no rows yields null, which
        // setSum treats as empty.
        Map<String, List<DynamicObject>> typeDataMap = entryData.stream()
                .collect(Collectors.groupingBy(o -> o.getString("type")));
        List<DynamicObject> zzjysb = typeDataMap.get("1");
        setSum(zzjysb, "1");
        List<DynamicObject> jdlkpkrk = typeDataMap.get("2");
        setSum(jdlkpkrk, "2");
        List<DynamicObject> djsybnysry = typeDataMap.get("3");
        setSum(djsybnysry, "3");
    }

    private void setSum(List<DynamicObject> collection, String type) {
        // A summary row is always found or created first. In the empty case below, that row is
        // deleted, so no summary row remains for a type without detail rows.
        int index = findSumEntryIndex(type, true);
        String sumKey = TYPE_HJ_MAP.get(type);
        if (CollectionUtils.isNotEmpty(collection)) {
            BigDecimal jmedSum = BigDecimal.ZERO;
            getModel().beginInit();
            getModel().setValue("type1", type, index);
            // cjrs is the number of detail rows of this type.
            getModel().setValue("cjrs", collection.size(), index);

            BigDecimal bndsykcjyfs = BigDecimal.ZERO;

            for (DynamicObject obj : collection) {
                jmedSum = jmedSum.add(obj.getBigDecimal("bqkcjjmed"));
                bndsykcjyfs = bndsykcjyfs.add(obj.getBigDecimal("bndsykcjyfs"));
            }
            // The same bqkcjjmed total goes both to the header field for this type and to the
            // summary row.
            getModel().setValue(sumKey, jmedSum);
            getModel().setValue("bqcjjmed", jmedSum, index);
            // 剩余减额 bndsykcjyfs * dekcbzje / 12
            getModel().setValue("sywcjjmed", bndsykcjyfs.multiply((BigDecimal) getModel().getValue("dekcbzje")).divide(new BigDecimal("12"), 2, RoundingMode.HALF_UP), index);
            getModel().endInit();
            getModel().updateCache();
            getView().updateView(sumKey);
            getView().updateView("entryentity1");
        } else {
            // The header total is zeroed outside any init bracket, unlike the filled case above.
            getModel().setValue(sumKey, BigDecimal.ZERO);
            getModel().deleteEntryRow("entryentity1", index);
        }
    }

    /**
     * Scans entryentity1 for the first row whose type1 matches. It returns -1 when none matches
     * and needCreate is false; otherwise it appends a new row and returns its index.
     */
    private int findSumEntryIndex(String type, boolean needCreate) {
        int count = getModel().getEntryRowCount("entryentity1");
        int index = -1;
        for (int i = 0; i < count; i++) {
            String type1 = (String) getModel().getValue("type1", i);
            if (type.equals(type1)) {
                index = i;
                break;
            }
        }
        if (needCreate && index == -1) {
            index = getModel().createNewEntryRow("entryentity1");
        }
        return index;
    }

}
