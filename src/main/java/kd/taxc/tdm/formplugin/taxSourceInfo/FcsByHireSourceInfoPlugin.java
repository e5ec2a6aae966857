/*
 * Maintains a bill for a rented-out property. It keeps the contract rent, term in months, tax
 * period and per-period rent in step, and rebuilds the rental-period grid tdm_house_rental_edit
 * from them. Rows of the rent grid rententryentity are added or edited in a modal
 * tdm_house_rent_add form, and closedCallBack merges the result back, after which each entryentity
 * row's monthlimit is recomputed from the rent rows that fall within its range. State shared
 * across events lives in the page cache under the keys rentidList, saved, isclosed and
 * isConfirmHirelimit. Save promotes the "_modify" staged rows of tcret_adjust_detail and
 * tcret_zjcj_accdet, and an unsaved exit deletes them.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tdm.common.license.ExtendAbstractBillPlugin;
import kd.taxc.tdm.formplugin.utils.FcsByHireSourceInfoUtils;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

/**
 * The class declares only static constants, so anything that must survive from one event to the
 * next is kept in the page cache. The F7, hyperlink and row-select listener roles take effect only
 * once initialize registers them on their controls.
 */
public class FcsByHireSourceInfoPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener, HyperLinkClickListener, SelectRowsEventListener {


    private final static String RENTAL_EDIT_ENTITY_NAME = "tdm_house_rental_edit"; // 资产编辑
    private final static String CONTRACT_INCOME = "contractincome"; // 合同约定租金
    private final static String EACH_INCOME = "eachincome"; // 每期租金
    private final static String START = "contractstart"; //合同约定租期起始日期
    private final static String END = "contractend"; //合同约定租期结束日期
    private final static String MONTH_NO = "monthnumber"; //合同约定租期-月数
    private final static String FCS_BY_HIRE_LIMIT = "fcsbyhirelimit"; //纳税期限
    private final static String MONTH = "month";
    private final static String SEASON = "season";
    private final static String YEAR = "year";
    private final static String HALF_YEAR = "halfyear";
    private final static String SKSSQ = "skssq"; //租赁期间
    private final static String RENT = "rent"; //租金
    private static final String MONTHLY = "monthly";
    private static final String MONTHLIMIT = "monthlimit";
    private static final String JMSTART = "start";
    private static final String JMEND = "end";
    private static final String RATIO = "ratio";
    /**
     * Month counts that getTaxLimitNo returns for the tax period values month, season, year and
     * halfyear. Any other value maps to DEFAULT_VALUE.
     */
    private static final int MONTH_VALUE = 1;
    private static final int ONE_MONTH = 1;
    private static final int SEASON_VALUE = 3;
    private static final int YEAR_VALUE = 12;
    /**
     * Day-of-month difference threshold used by updateMonthNo: a difference above +15 adds one
     * month, and one below -15 takes one away.
     */
    private static final int HALF_MONTH_VALUE = 15;
    private static final int MINUS_HALF_MONTH_VALUE = -15;
    private static final int HALF_YEAR_VALUE = 6;
    private static final int DEFAULT_VALUE = 0;
    private static final int SEASON_LENGTH = 90;
    private static final int HALF_YEAR_LENGTH = 183;
    private static final int YEAR_LENGTH = 365;
    /**
     * Field keys of the tax time point combo and its companion fields, whose visibility
     * afterBindData and propertyChanged switch.
     */
    private static final String TAX_TIME_POINT ="taxtimepoint";
    private static final String FCSAPANAGE = "fcsapanage";
    private static final String END_MONTH = "endmonth";
    private static final String AFTER_MONTH = "aftermonth";
    private static final String YEAR_BEFORE = "yearbefore";
    private static final String YEAR_AFTER = "yearafter";
    /**
     * Key of the rent entry grid, whose row ids are what the "_modify" staged rows and the
     * rentidList cache refer to.
     */
    private static final String RENT_ENTRY_ENTITY = "rententryentity";
    /**
     * Form opened modally by showForm for both adding and editing a rent row.
     */
    private static final String TDM_HOUSE_RENTAL_ADD = "tdm_house_rent_add";
    private static final String SEASON_BEFORE = "seasonbefore";
    private static final String HALFYEAR_BEFORE = "halfyearbefore";
    private static final String FIRSTHALF_MONTH = "firsthalfmonth";
    private static final String SECONDHALF_MONTH = "secondhalfmonth";
    private static final String FIRSTQUARTER_MONTH = "firstquartermonth";
    private static final String SECONDQUARTER_MONTH = "secondquartermonth";
    private static final String THIRDQUARTER_MONTH = "thirdquartermonth";
    private static final String FOURTHQUARTER_MONTH = "fourthquartermonth";
    /**
     * Deduction "number" values for which updateMonthLimit sets monthlimit to average monthly rent
     * times ratio, with no further factor.
     */
    private static final List<String> JZJMCODE_LIST = Lists.newArrayList(new String[]{"08011707", "08011708", "08011709", "08011710", "08129917"});
    /**
     * Deduction "number" values for which updateMonthLimit always writes zero. Codes in neither
     * list get the extra 0.12 factor.
     */
    private static final List<String> QTJMCODE_LIST = Lists.newArrayList(new String[]{"08019902", "08129999"});

    @Override
    public void initialize() {
        // Hooks beforeF7Select to the fcsbasicinfo picker. Without it the org filter below would
        // never be applied.
        BasedataEdit fcsbasicinfo = this.getControl("fcsbasicinfo");
        fcsbasicinfo.addBeforeF7SelectListener(this);

        // The hyperlink listener on the rent grid is what routes a row click into hyperLinkClick,
        // which opens the edit form.
        EntryGrid entryGrid = this.getControl(RENT_ENTRY_ENTITY);
        entryGrid.addHyperClickListener(this);
        entryGrid.addSelectRowsListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Limits the fcsbasicinfo picker to records whose org equals the bill's org. With no org
        // chosen, the picker is cancelled and a tip is shown instead.
        if ("fcsbasicinfo".equals(evt.getProperty().getName())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("税务组织为空，请先填写税务组织。", "FcsByHireSourceInfoPlugin_5", "taxc-tdm-formplugin"));
                evt.setCancel(true);
                return;
            }
            QFilter orgFilter = new QFilter("org", "=", org.getLong("id"));
            ListShowParameter formShowParameter = ((ListShowParameter) evt.getFormShowParameter());
            // Appended to the list's existing filters, so it narrows whatever filters the list
            // already has.
            formShowParameter.getListFilterParameter().getQFilters().add(orgFilter);
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Restores derived UI state each time data is bound, whether the bill is new or reopened.
        IDataModel model = this.getModel();
        Object limit = model.getValue(FCS_BY_HIRE_LIMIT);
        Object start = model.getValue(START);
        Object end = model.getValue(END);
        if (null != limit && null != start && null != end) {
            // A null newValue makes showCurrentYearValue rebuild the period grid only when it has
            // no rows, so stored per-period rents survive reopening the bill.
            showCurrentYearValue(limit, start, end, null);
        }
        ComboEdit comboEdit = this.getControl(TAX_TIME_POINT);
        // The choices offered for the time point depend on the current tax period, so the combo is
        // refilled here as well as on every period change.
        comboEdit.setComboItems(TaxTimePointUtils.getTaxTimePoints((String) limit));

        EntryGrid entryEntity = this.getControl(RENT_ENTRY_ENTITY);
        // Re-applies the highlight on rent rows whose summed rent differs from their agreed rent;
        // see getCellStyles.
        entryEntity.setCellStyle(getCellStyles());

        // The four quarter-month fields are shown only for seasonbefore and the two half-year
        // fields only for halfyearbefore. Any other time point hides both groups.
        if(SEASON_BEFORE.equals(this.getModel().getValue(TAX_TIME_POINT))){
            visibleSwitch(Boolean.TRUE,
                    FIRSTQUARTER_MONTH,
                    SECONDQUARTER_MONTH,
                    THIRDQUARTER_MONTH,
                    FOURTHQUARTER_MONTH);
        }else{
            visibleSwitch(Boolean.FALSE,
                    FIRSTQUARTER_MONTH,
                    SECONDQUARTER_MONTH,
                    THIRDQUARTER_MONTH,
                    FOURTHQUARTER_MONTH);
        }

        if(HALFYEAR_BEFORE.equals(this.getModel().getValue(TAX_TIME_POINT))){
            visibleSwitch(Boolean.TRUE,
                    FIRSTHALF_MONTH,
                    SECONDHALF_MONTH);
        }else{
            visibleSwitch(Boolean.FALSE,
                    FIRSTHALF_MONTH,
                    SECONDHALF_MONTH);
        }
        setEndAfterMonthVisible();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        BillShowParameter billShowParam = (BillShowParameter)this.getView().getFormShowParameter();
        // String.valueOf turns a null primary key into the text "null", and that text is what the
        // add form receives as pkid.
        String pkid = String.valueOf(billShowParam.getPkId());
        Object source = args.getSource();
        // Assumes the event source is an AbstractOperate. The operate key selects between the save
        // branch and the rentaddentry branch.
        String operateKey = ((AbstractOperate)source).getOperateKey();
        List<String> adjustItem = new ArrayList<>();
        List<String> adjustAccdet = new ArrayList<>();
        if(operateKey.equals("save")){

            // 校验税务组织在组织架构模型中是否可用，若不可用，不允许操作
            DynamicObject orgObj = (DynamicObject)this.getModel().getValue("org");
            if(orgObj!=null){
                // An organization that is not an approved, usable tax entity cancels the save, and
                // the staged adjustment handling below is skipped.
                if(!TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgObj.getLong("id")).isSuccess()){
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。","FcsByHireSourceInfoPlugin_0", "taxc-tdm-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }

            // Adjustment rows whose rentid is a rent row id of this bill (kept or deleted here)
            // followed by "_modify" are staged edits. On save each one is renamed to its base
            // rentid and replaces the committed rows with that id.
            QFilter rentFilter = stagedRentFilter();
            // Only rentid is loaded, because that is the one field rewritten before these same
            // objects are saved back.
            DynamicObject[] adjustdata = BusinessDataServiceHelper.load("tcret_adjust_detail","rentid", new QFilter[]{rentFilter});
            if(null!=adjustdata){
                for(DynamicObject data:adjustdata) {
                    // For example, a staged rentid "123_modify" becomes "123", and "123" joins the
                    // list of committed ids to replace.
                    data.set("rentid",data.getString("rentid").replace("_modify",""));
                    adjustItem.add(data.getString("rentid"));
                }
                // The delete runs first, and within the same transaction as the save. While the
                // delete runs the staged rows are still stored under the "_modify" id, so only the
                // old committed rows with the base ids are removed before the renamed rows take
                // their place.
                QFilter rentidFilter = new QFilter("rentid","in",adjustItem);
                TXHandle txHandle = TX.required();
                try {
                    DeleteServiceHelper.delete("tcret_adjust_detail", new QFilter[]{rentidFilter});
                    SaveServiceHelper.save(adjustdata);
                } catch (Throwable t) {
                    // Marks the whole transaction for rollback before rethrowing, so a failed save
                    // also undoes the delete and the committed rows are not lost.
                    txHandle.markRollback();
                    throw t;
                } finally {
                    txHandle.close();
                }
            }
            // Same promotion for tcret_zjcj_accdet, run in its own transaction. A failure here
            // does not roll back the tcret_adjust_detail change above.
            DynamicObject[] adjustAccdetdata = BusinessDataServiceHelper.load("tcret_zjcj_accdet","rentid", new QFilter[]{rentFilter});
            if(null!=adjustAccdetdata){
                for(DynamicObject data:adjustAccdetdata) {
                    data.set("rentid",data.getString("rentid").replace("_modify",""));
                    adjustAccdet.add(data.getString("rentid"));
                }
                QFilter rentidFilter = new QFilter("rentid","in",adjustAccdet);
                TXHandle txHandle = TX.required();
                try {
                    DeleteServiceHelper.delete("tcret_zjcj_accdet", new QFilter[]{rentidFilter});
                    SaveServiceHelper.save(adjustAccdetdata);
                } catch (Throwable t) {
                    txHandle.markRollback();
                    throw t;
                } finally {
                    txHandle.close();
                }
            }

            DynamicObjectCollection rententryentity = this.getModel().getEntryEntity(RENT_ENTRY_ENTITY);
            // Ids of the rent rows still present. Subtracting them from the cached deleted ids
            // leaves only rows that are really gone: a cache of [1,2,3] with rows [1,3] leaves
            // [2].
            List<String> rentRowIds = rententryentity.stream().map(s -> s.getString("id")).collect(Collectors.toList());
            String cachedRentids = getPageCache().get("rentidList");
            List<String> deletedRentids;
            if(null!=cachedRentids){
                deletedRentids =  SerializationUtils.fromJsonStringToList(cachedRentids, String.class);
                deletedRentids.removeAll(rentRowIds);

                if(null != deletedRentids && deletedRentids.size()>0){
                    for(String rentid : deletedRentids){
                        QFilter rentidFilter = new QFilter("rentid","=",rentid);
                        // Only one accdet row is read per deleted rent id. Its org and period
                        // bounds then select every row of both tables with that org and period,
                        // not just rows for that rent id.
                        DynamicObject accdetRow = QueryServiceHelper.queryOne("tcret_zjcj_accdet", "skssqq,skssqz,org", new QFilter[]{rentidFilter});
                        if(null != accdetRow){
                            Long org = accdetRow.getLong("org");
                            Date skssqq = accdetRow.getDate("skssqq");
                            Date skssqz = accdetRow.getDate("skssqz");
                            QFilter orgFilter = new QFilter("org","=",org);
                            QFilter skssqqFilter = new QFilter("skssqq","=",skssqq);
                            QFilter skssqzFilter = new QFilter("skssqz","=",skssqz);
                            DeleteServiceHelper.delete("tcret_zjcj_accdet", new QFilter[]{orgFilter,skssqqFilter,skssqzFilter});
                            DeleteServiceHelper.delete("tcret_adjust_detail", new QFilter[]{orgFilter,skssqqFilter,skssqzFilter});
                        }
                    }
                }

            }

        }

        // Opens the add form with every current rent row as entrydatelist, so the dialog can see
        // the existing periods. Nothing opens while org is empty.
        if("rentaddentry".equals(operateKey)){
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if(org!=null){
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("pkid",pkid);
                customParams.put("orgid",org.getString("id"));
                customParams.put(FCS_BY_HIRE_LIMIT,this.getModel().getValue(FCS_BY_HIRE_LIMIT));
                customParams.put("entrydatelist", getEntryDateList("add",0));
                customParams.put("isadd", "true");
                // Passes on the saved flag that the previous dialog returned through
                // closedCallBack.
                customParams.put("saved", getPageCache().get("saved"));
                showForm("add", customParams);
            }
        }
    }

    public void beforeClosed(BeforeClosedEvent e){
        // Turns off the platform's own unsaved-change check and replaces it with the prompt below.
        e.setCheckDataChange(false);
        // isclosed is set by confirmCallBack just before it calls close, so that second close
        // passes straight through without prompting again.
        String isclosed = getPageCache().get("isclosed");
        if (null == isclosed && this.getModel().getDataChanged()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_close", this);
            Map<Integer, String> btnNameMaps = new HashMap(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "FcsByHireSourceInfoPlugin_1", "taxc-tdm-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "FcsByHireSourceInfoPlugin_2", "taxc-tdm-formplugin"));
            MessageBoxOptions options = MessageBoxOptions.YesNo;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "FcsByHireSourceInfoPlugin_3", "taxc-tdm-formplugin");
            String changeDesc = this.getModel().getChangeDesc();
            // The close is cancelled and the prompt shown only when a change description exists.
            // With changes but a null description, the form closes with no prompt.
            if(null != changeDesc){
                String codeLabel = ResManager.loadKDString("编码，", "FcsByHireSourceInfoPlugin_4", "taxc-tdm-formplugin");
                String nameLabel = ResManager.loadKDString("名称，", "FcsByHireSourceInfoPlugin_6", "taxc-tdm-formplugin");
                // Strips the two localized labels from the change description before it is shown
                // as detail text.
                String modifyString= changeDesc.replace(codeLabel,"").replace(nameLabel,"");
                this.getView().showConfirm(msg, modifyString, options, ConfirmTypes.Save, confirmCallBacks,btnNameMaps);
                e.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // ConfirmHirelimit is raised by a tax period change. Yes clears the rent grid. Any other
        // result writes back the old period carried as the custom value.
        if(messageBoxClosedEvent.getCallBackId().equals("ConfirmHirelimit")){
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                getModel().deleteEntryData(RENT_ENTRY_ENTITY);
            }else{
                // The flag is set around the write-back so the resulting period change does not
                // raise the confirmation again. It is then cleared so the next real change does
                // prompt.
                getPageCache().put("isConfirmHirelimit", "true");
                getModel().setValue(FCS_BY_HIRE_LIMIT, messageBoxClosedEvent.getCustomVaule());
                getPageCache().put("isConfirmHirelimit", null);
            }
        }else{
            // "Exit directly" throws away the staged "modify" rows of this bill's rent rows (kept
            // or deleted here) in both tables inside one transaction, then closes the form without
            // saving.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                QFilter rentidFilter = stagedRentFilter();
                TXHandle txHandle = TX.required();
                try {
                    DeleteServiceHelper.delete("tcret_adjust_detail", new QFilter[]{rentidFilter});
                    DeleteServiceHelper.delete("tcret_zjcj_accdet", new QFilter[]{rentidFilter});
                } catch (Exception e) {
                    txHandle.markRollback();
                    throw e;
                } finally {
                    txHandle.close();
                }
                // Set before close so beforeClosed sees it and skips the unsaved-change prompt.
                getPageCache().put("isclosed", "true");
                getView().close();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        //添加、修改使用
        String actionId = event.getActionId();
        // The returned map carries result (the edited object), saved, rowIndex and id. A present
        // rowIndex means an existing row was edited; its absence means a row was added.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if(actionId.equals("rent_add_call_back") && returnData != null){
            BillShowParameter billShowParam = (BillShowParameter)this.getView().getFormShowParameter();
            Object pkId = billShowParam.getPkId();
            DynamicObject dynamicObject = (DynamicObject)returnData.get("result");
            getPageCache().put("saved", (String)returnData.get("saved"));
            Integer rowIndex = (Integer) returnData.get("rowIndex");
            //修改
            if(rowIndex != null) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(RENT_ENTRY_ENTITY, rowIndex);
                entryRowEntity.set("hirearea", dynamicObject.get("hirearea"));
                entryRowEntity.set("startdate", dynamicObject.get("startdate"));
                entryRowEntity.set("enddate", dynamicObject.get("enddate"));
                entryRowEntity.set("hiretaxcode", dynamicObject.get("hiretaxcode"));
                entryRowEntity.set("tenantry", dynamicObject.get("tenantry"));
                // rentincome is the sum of every detail row's rent, for example 100 + 200 = 300,
                // while rentalincome holds the dialog's own rentincome. getCellStyles highlights
                // the row when the two differ.
                BigDecimal sumRent = dynamicObject.getDynamicObjectCollection("entryentity").stream().
                                map(p -> p.getBigDecimal("rent"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                entryRowEntity.set("rentincome", sumRent);
                entryRowEntity.set("rentalincome", dynamicObject.get("rentincome"));
                entryRowEntity.set("modifiername", RequestContext.get().getUserId());
                entryRowEntity.set("rentmonth", dynamicObject.get("monthnumber"));
                entryRowEntity.set("eachrentincome", dynamicObject.get("eachincome"));
                entryRowEntity.set("accountorg", org.getLong("id"));
                DynamicObjectCollection entryentityDetails = dynamicObject.getDynamicObjectCollection("entryentity");
                // Clears subentryentity before the dialog's period and rent pairs are copied into
                // the edited row's subentryentity collection, so they replace the old pairs rather
                // than add to them.
                this.getModel().deleteEntryData("subentryentity");

                DynamicObjectCollection subentryentity = entryRowEntity.getDynamicObjectCollection("subentryentity");
                //添加租赁期间和租金到subentryentity
                for (DynamicObject entryentityDetail : entryentityDetails) {
                    DynamicObject object = subentryentity.addNew();
                    object.set("skperiod", entryentityDetail.get("skssq"));
                    object.set("rental", entryentityDetail.get("rent"));
                }
                // The edit branch writes straight into the row entity, so the grid needs this
                // explicit refresh to show the new values.
                getView().updateView(RENT_ENTRY_ENTITY);
            }else {
                //添加
                IDataModel model = this.getModel();
                // The new row and its children are built between beginInit and endInit, so these
                // writes are made as initialization of the row.
                this.getModel().beginInit();
                int parentIndex = model.createNewEntryRow(RENT_ENTRY_ENTITY);
                model.setEntryCurrentRowIndex(RENT_ENTRY_ENTITY, parentIndex);
                // Uses the id the dialog returned as the row id, so the rentid of staged rows and
                // the deleted-id cache line up with this row. The value must be a numeric string
                // or Long.valueOf throws.
                model.setValue(RENT_ENTRY_ENTITY + ".id", Long.valueOf((String)returnData.get("id")));
                model.setValue("hirearea", dynamicObject.get("hirearea"), parentIndex);
                model.setValue("startdate", dynamicObject.get("startdate"), parentIndex);
                model.setValue("enddate", dynamicObject.get("enddate"), parentIndex);
                model.setValue("hiretaxcode", dynamicObject.get("hiretaxcode"), parentIndex);
                model.setValue("tenantry", dynamicObject.get("tenantry"), parentIndex);
                BigDecimal sumRent = dynamicObject.getDynamicObjectCollection("entryentity").stream()
                        .map(p -> p.getBigDecimal("rent"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                model.setValue("rentincome", sumRent, parentIndex);
                model.setValue("rentalincome", dynamicObject.get("rentincome"), parentIndex);
                model.setValue("modifiername", RequestContext.get().getUserId(), parentIndex);
                model.setValue("rentmonth", dynamicObject.get("monthnumber"), parentIndex);
                model.setValue("eachrentincome", dynamicObject.get("eachincome"), parentIndex);
                // houserentalinfo and accountorg are written without a row index, unlike the other
                // fields above.
                model.setValue("houserentalinfo", pkId);
                model.setValue("accountorg", org.getLong("id"));

                DynamicObjectCollection entryentityDetails = dynamicObject.getDynamicObjectCollection("entryentity");
                model.deleteEntryData("subentryentity");
                //添加租赁期间和租金到subentryentity
                for (DynamicObject entryentityDetail : entryentityDetails) {
                    int subRow = model.createNewEntryRow("subentryentity");
                    getModel().setValue("skperiod", entryentityDetail.get("skssq"), subRow, parentIndex);
                    getModel().setValue("rental", entryentityDetail.get("rent"), subRow, parentIndex);
                }
                getModel().endInit();
                this.getView().updateView(RENT_ENTRY_ENTITY);
            }
            // Rent totals may have changed, so monthlimit is recomputed for every row of
            // entryentity, not just the focused one.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                updateMonthLimit(i);
            }
            EntryGrid entryGrid = this.getControl(RENT_ENTRY_ENTITY);
            // Cell styles are recomputed from the updated rows so the highlight follows the new
            // totals.
            entryGrid.setCellStyle(getCellStyles());
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        // A non-empty xmlMetaData custom parameter turns row clicks off entirely, and no edit form
        // opens.
        String metaDataXml = (String)map.get("xmlMetaData");
        if (StringUtils.isNotEmpty(metaDataXml)) {
            return;
        }
        //行索引
        int rowIndex = evt.getRowIndex();
        BillShowParameter billShowParam = (BillShowParameter)this.getView().getFormShowParameter();
        String pkid = String.valueOf(billShowParam.getPkId());
        String modify = getPageCache().get("modify");

        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(RENT_ENTRY_ENTITY, rowIndex);
        // Remembers which row and which total are being edited, in the page cache, for use after
        // the dialog.
        getPageCache().put("currentmodifyid",entryRowEntity.getString("id"));
        getPageCache().put("currentrentincome",entryRowEntity.getString("rentincome"));

        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // seq is used by getEntryDateList to leave the clicked row out of the rows passed as
        // entrydatelist.
        int seq = entryRowEntity.getInt("seq");
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("saved", getPageCache().get("saved"));
        customParams.put("pkid",pkid);
        customParams.put("modify",modify);
        customParams.put("rowIndex",rowIndex);
        customParams.put("orgid",org.getString("id"));
        customParams.put(FCS_BY_HIRE_LIMIT,this.getModel().getValue(FCS_BY_HIRE_LIMIT));
        customParams.put("entrydatelist", getEntryDateList("edit",seq));
        // The row itself is passed as data, and rowIndex comes back in the returned map to mark
        // the call as an edit.
        customParams.put("data", entryRowEntity);
        showForm("edit", customParams);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so for a batch change only its first
        // row's old and new values are used.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // 获取纳税期限对应的月数
        int taxLimitNo = getTaxLimitNo(getModel().getValue(FCS_BY_HIRE_LIMIT));
        IDataModel model = this.getModel();
        // 获取月租期间
        Object monthNo = this.getModel().getValue(MONTH_NO);
        // 获取合同租金
        Object income = this.getModel().getValue(CONTRACT_INCOME);
        DynamicObject fcsapanage = (DynamicObject) getModel().getValue(FCSAPANAGE);
        EntryGrid entryentity = this.getControl("entryentity");
        // Focus row of entryentity, used as the target row by the monthly, start, end and ratio
        // cases.
        int focusRow = entryentity.getEntryState().getFocusRow();
        switch (name) {
            case FCSAPANAGE :
                // Picking a fcsapanage copies its tax period into the bill, refills the time point
                // choices for that period and selects the time point that TaxTimePointUtils
                // derives from the two.
                if(null != fcsapanage){
                    String limitValue = fcsapanage.getString(FCS_BY_HIRE_LIMIT);
                    getModel().setValue(FCS_BY_HIRE_LIMIT, limitValue);
                    ComboEdit pointComboEdit = this.getControl(TAX_TIME_POINT);
                    ArrayList<ComboItem> pointcomboItems = TaxTimePointUtils.getTaxTimePoints(limitValue);
                    //纳税期限变更后税款计提时点重新赋值
                    pointComboEdit.setComboItems(pointcomboItems);
                    String apanagePointValue=TaxTimePointUtils.getTaxTimePointValue(pointcomboItems, fcsapanage, limitValue);
                    getModel().setValue(TAX_TIME_POINT, apanagePointValue);
                }
                break;
            case FCS_BY_HIRE_LIMIT:
                // 根据变化后的期限值更新每期租金的值
                updateEachIncome(income, monthNo, getTaxLimitNo(newValue));
                // 纳税期限变更后税款计提时点重新赋值
                String value = (String)getModel().getValue(FCS_BY_HIRE_LIMIT);
                ComboEdit comboEdit = this.getControl(TAX_TIME_POINT);
                ArrayList<ComboItem> comboItems = TaxTimePointUtils.getTaxTimePoints(value);
                comboEdit.setComboItems(comboItems);
                String pointValue = TaxTimePointUtils.getTaxTimePointValue(comboItems, fcsapanage, value);
                getModel().setValue(TAX_TIME_POINT, pointValue);
                // This branch only switches the matching group on. Hiding for other time points
                // happens in the TAX_TIME_POINT case and in afterBindData.
                if(SEASON_BEFORE.equals(pointValue)){
                    visibleSwitch(Boolean.TRUE,
                            FIRSTQUARTER_MONTH,
                            SECONDQUARTER_MONTH,
                            THIRDQUARTER_MONTH,
                            FOURTHQUARTER_MONTH);
                }else if(HALFYEAR_BEFORE.equals(pointValue)){
                    visibleSwitch(Boolean.TRUE,
                            FIRSTHALF_MONTH,
                            SECONDHALF_MONTH);
                }
                setEndAfterMonthVisible();
                // No prompt while confirmCallBack is restoring the old period. Otherwise the user
                // confirms clearing the rent rows, and oldValue goes along as the custom value so
                // a refusal can restore it.
                String isConfirmHirelimit = getPageCache().get("isConfirmHirelimit");
                if (org.apache.commons.lang3.StringUtils.isEmpty(isConfirmHirelimit)) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("ConfirmHirelimit", this);
                    Map<Integer, String> btnNameMaps = new HashMap(16);
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "FcsByHireSourceInfoPlugin_7", "taxc-tdm-formplugin"));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FcsByHireSourceInfoPlugin_8", "taxc-tdm-formplugin"));
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    String msg = String.format(ResManager.loadKDString("切换纳税期限将清空“从租计征”明细数据，请确认？","FcsByHireSourceInfoPlugin_9", "taxc-tdm-formplugin"));
                    String customValue = (String) oldValue;
                    this.getView().showConfirm(msg,
                            "",
                            options, ConfirmTypes.Save, confirmCallBacks,btnNameMaps,customValue);
                }
                break;
            case CONTRACT_INCOME:
                 //根据变化后的预约租金 获取每期租金
                 updateEachIncome(newValue, monthNo, taxLimitNo);
                 break;
            case START:  //合同约定租期起始日期
                // Both dates must be present to compute months. Otherwise the handler returns
                // without touching monthnumber.
                if(null == getModel().getValue(END) || null == getModel().getValue(START)){
                    return;
                }
                updateMonthNo((Date) newValue,(Date)getModel().getValue(END));
                break;
            case END: //合同约定租期结束日期
                if(null == getModel().getValue(START) || null == getModel().getValue(END)){
                    return;
                }
                updateMonthNo((Date) getModel().getValue(START),(Date)newValue);
                break;
            case MONTH_NO:
                // Reads the stored value rather than newValue, then recomputes each-period rent
                // from contract rent, months and period.
                Object monthNumber = this.getModel().getValue(MONTH_NO);
                //获取每期租金
                updateEachIncome(income, monthNumber, taxLimitNo);
                break;
            case EACH_INCOME:
                // 每期租金eachincome被改变 则重新生成租赁编辑明细
                Object limit = model.getValue(FCS_BY_HIRE_LIMIT);
                Object start = model.getValue(START);
                Object end = model.getValue(END);
                if (null != limit && null != start && null != end) {
                    showCurrentYearValue(limit, start, end, newValue);
                }
                break;
            case TAX_TIME_POINT:
                // endmonth gets the value derived from fcsapanage only for yearbefore. aftermonth
                // is "1" only for yearafter. Both are blanked for every other time point.
                if(!getModel().getValue(TAX_TIME_POINT).equals(YEAR_BEFORE)){
                    getModel().setValue(END_MONTH,"");
                }else{
                    getModel().setValue(END_MONTH,TaxTimePointUtils.getEndMonth(fcsapanage));
                }
                if(!YEAR_AFTER.equals(getModel().getValue(TAX_TIME_POINT))){
                    getModel().setValue(AFTER_MONTH,"");
                }else {
                    getModel().setValue(AFTER_MONTH, "1");
                }
                if(SEASON_BEFORE.equals(this.getModel().getValue(TAX_TIME_POINT))){
                    visibleSwitch(Boolean.TRUE,
                            FIRSTQUARTER_MONTH,
                            SECONDQUARTER_MONTH,
                            THIRDQUARTER_MONTH,
                            FOURTHQUARTER_MONTH);
                }else{
                    visibleSwitch(Boolean.FALSE,
                            FIRSTQUARTER_MONTH,
                            SECONDQUARTER_MONTH,
                            THIRDQUARTER_MONTH,
                            FOURTHQUARTER_MONTH);
                }
                if(HALFYEAR_BEFORE.equals(this.getModel().getValue(TAX_TIME_POINT))){
                    visibleSwitch(Boolean.TRUE,
                            FIRSTHALF_MONTH,
                            SECONDHALF_MONTH);
                }else{
                    visibleSwitch(Boolean.FALSE,
                            FIRSTHALF_MONTH,
                            SECONDHALF_MONTH);
                }
                setEndAfterMonthVisible();
                break;
            case MONTHLY:
                // Unticking monthly clears that row's monthlimit. Ticking it recomputes monthlimit
                // from the matching rent rows.
                if(newValue.equals(false)){
                    getModel().setValue(MONTHLIMIT,null,focusRow);
                }else {
                    updateMonthLimit(focusRow);
                }
                break;
            case JMSTART:
            case JMEND:
            case RATIO:
                Date jmstart = (Date) getModel().getValue(JMSTART,focusRow);
                // A start date not on a month's first day is replaced by that first day, for
                // instance the 17th becomes the 1st. The handler then returns without computing
                // the limit at that point.
                if(JMSTART.equals(name) && jmstart != null && !jmstart.equals(DateUtils.getFirstDateOfMonth(jmstart))){
                    getModel().setValue(JMSTART,DateUtils.getFirstDateOfMonth(jmstart),focusRow);
                    return;
                }
                Date jmend = (Date) getModel().getValue(JMEND,focusRow);
                // An end date not on a month's last day is likewise moved to that last day before
                // returning.
                if(JMEND.equals(name) && jmend != null && !jmend.equals(DateUtils.getLastDateOfMonth2(jmend))){
                    getModel().setValue(JMEND,DateUtils.getLastDateOfMonth2(jmend),focusRow);
                    return;
                }
                updateMonthLimit(focusRow);
                break;
            default:
                break;
        }
    }

    private void updateMonthLimit(int focusRow){
        // Rows without monthly ticked are left untouched.
        if(getModel().getValue(MONTHLY,focusRow).equals(true)){
            BigDecimal ratio = (BigDecimal) getModel().getValue(RATIO, focusRow);
            DynamicObject taxdeduction = (DynamicObject) getModel().getValue("taxdeduction", focusRow);
            Date jmstart = (Date) getModel().getValue(JMSTART,focusRow);
            Date jmend = (Date) getModel().getValue(JMEND,focusRow);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(RENT_ENTRY_ENTITY);
            // Only rent rows whose whole start-to-end span lies inside this row's start-to-end
            // range count; see includeTime.
            DynamicObjectCollection fitCollection = entryEntity.stream()
                    .filter(s -> includeTime(s.getDate("startdate"), s.getDate("enddate"), jmstart, jmend))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            // With no matching rent row, or no deduction chosen, the limit is zero.
            if(fitCollection.size()<=0 || taxdeduction == null){
                getModel().setValue(MONTHLIMIT,BigDecimal.ZERO,focusRow);
                return;
            }
            BigDecimal sumRentincome = fitCollection.stream()
                    .map(s -> s.getBigDecimal("rentincome"))
                    .collect(Collectors.toList()).stream()
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // The span runs from the earliest start to the latest end among matching rows, so gaps
            // between rent rows still count as months.
            DynamicObject maxEnddate = fitCollection.stream()
                    .max(Comparator.comparing(s -> s.getDate("enddate"))).get();
            DynamicObject minStartdate = fitCollection.stream()
                    .min(Comparator.comparing(s -> s.getDate("startdate"))).get();
            int monthDiff = DateUtils.getMonthDiff(maxEnddate.getDate("enddate"), minStartdate.getDate("startdate"));
            // Average monthly rent, rounded half-up to 2 places. For example, a total of 1200 with
            // a monthDiff of 11 gives 1200 / 12 = 100.00.
            BigDecimal averageAmount = sumRentincome.divide(new BigDecimal(monthDiff + 1),2,BigDecimal.ROUND_HALF_UP);
            // Continuing the example with ratio 0.5: codes in the first list give 50.00, codes in
            // the second list give 0, and any other code gives 100.00 × 0.5 × 0.12 = 6.00.
            if(JZJMCODE_LIST.contains(taxdeduction.getString("number"))){
                getModel().setValue(MONTHLIMIT, averageAmount.multiply(ratio), focusRow);
            }else if (QTJMCODE_LIST.contains(taxdeduction.getString("number"))){
                getModel().setValue(MONTHLIMIT, BigDecimal.ZERO, focusRow);
            }else {
                getModel().setValue(MONTHLIMIT, averageAmount.multiply(ratio).multiply(new BigDecimal("0.12")), focusRow);
            }
        }
    }

    /**
     * Dates are formatted and re-parsed as LocalDate so only the calendar day counts.
     * LocalDate.parse accepts only ISO yyyy-MM-dd text. The result is true when the rent start is
     * on or after the range start and the rent end is on or before the range end.
     */
    private boolean includeTime(Date effectivestart, Date effectiveend, Date validfrom,Date expired){
        LocalDate rentStart = formatDate(DateUtils.format(effectivestart));
        LocalDate rentEnd = formatDate(DateUtils.format(effectiveend));
        LocalDate rangeStart = formatDate(DateUtils.format(validfrom));
        LocalDate rangeEnd = formatDate(DateUtils.format(expired));
        // A missing rent start, rent end or range start never matches.
        if(Objects.isNull(rentStart) || Objects.isNull(rangeStart) || Objects.isNull(rentEnd)){
            return false;
        }
        // With no range end, the range is open-ended and only the start is checked.
        if(Objects.isNull(rangeEnd)){
            return (rentStart.isAfter(rangeStart) || rentStart.isEqual(rangeStart));
        }
        return (rentStart.isAfter(rangeStart) || rentStart.isEqual(rangeStart)) && (rangeEnd.isAfter(rentEnd) || rentEnd.isEqual(rangeEnd));
    }
    private LocalDate formatDate(String date) {
        // Blank text becomes null, which includeTime treats as a missing date.
        if (org.apache.commons.lang3.StringUtils.isBlank(date)) {
            return null;
        }
        return LocalDate.parse(date);
    }

    private void visibleSwitch(boolean onOff,String... key){
        for(String k : key){
            // Each key gets its own setVisible call with the same flag.
            this.getView().setVisible(onOff,new String[]{k});
        }
    }

    private void setEndAfterMonthVisible(){
        // endmonth is shown only for yearbefore and aftermonth only for yearafter, matching the
        // values the TAX_TIME_POINT case writes into them.
        if(YEAR_BEFORE.equals(this.getModel().getValue(TAX_TIME_POINT))){
            visibleSwitch(Boolean.TRUE,END_MONTH);
        }else{
            visibleSwitch(Boolean.FALSE,END_MONTH);
        }
        if(YEAR_AFTER.equals(this.getModel().getValue(TAX_TIME_POINT))){
            visibleSwitch(Boolean.TRUE,AFTER_MONTH);
        }else{
            visibleSwitch(Boolean.FALSE,AFTER_MONTH);
        }
    }

    public List<CellStyle> getCellStyles() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(RENT_ENTRY_ENTITY);
        List<CellStyle> cellStyles = new ArrayList<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject object = entryEntity.get(i);
            // compareTo ignores scale, so 100 and 100.00 are equal and not highlighted, while 300
            // against 250 highlights the rentincome cell of that row.
            if(object.getBigDecimal("rentincome").compareTo(object.getBigDecimal("rentalincome"))!=0){
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("rentincome");
                cellStyle.setBackColor("#fbda03");
                cellStyle.setRow(i);
                cellStyles.add(cellStyle);
            }
        }
        return cellStyles;
    }

    /**
     *
     * @param openModel add / edit
     * @param customParams 传给租赁新增页面的参数
     */
    private void showForm(String openModel, Map<String, Object> customParams) {
        FormShowParameter param = new FormShowParameter();
        customParams.put("openModel", openModel);
        param.setCustomParams(customParams);
        param.setFormId(TDM_HOUSE_RENTAL_ADD);
        param.setCloseCallBack(new CloseCallBack(this, "rent_add_call_back"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(param);
    }

    /**
     * add returns every rent row, edit returns every row except the one whose seq matches, and any
     * other mode returns an empty list. An empty grid always gives an empty list.
     */
    private List<DynamicObject> getEntryDateList(String model, int seq){
        List<DynamicObject> result = new ArrayList<>();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(RENT_ENTRY_ENTITY);
        if(CollectionUtils.isEmpty(entryEntity)){
            return result;
        }
        if("add".equals(model)){
            result = entryEntity.stream().collect(Collectors.toList());
        }
        if("edit".equals(model)){
            result = entryEntity.stream().filter(s -> s.getInt("seq")!=seq).collect(Collectors.toList());
        }
        return result;
    }

    /**
     * 展示资产租赁编辑明细
     */
    private void showCurrentYearValue(Object limit, Object start, Object end, Object newValue) {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(RENTAL_EDIT_ENTITY_NAME);
        // 判断资产编辑是否有值以及每期租金是否被修改
        if (rowCount == 0 || null != newValue) {
            loadCurrnetData(limit, start, end);
        }
    }

    /**
     * 拼装租赁编辑明细数据
     * @param limit 申报期限
     * @param start 约定开始日期
     * @param end 约定结束日期
     */
    private void loadCurrnetData(Object limit, Object start, Object end) {
        IDataModel model = this.getModel();
        // 获取所有租赁期间
        List<String> allSkssq = FcsByHireSourceInfoUtils.getAllSkssq((String)limit, (Date) start, (Date) end);
        if (null == allSkssq) {
            return;
        }
        // 先清空租赁编辑明细
        this.getModel().deleteEntryData(RENTAL_EDIT_ENTITY_NAME);
        // Right after the clear this count is normally 0, so the resize usually just creates one
        // row per period.
        int totalCount = model.getEntryRowCount(RENTAL_EDIT_ENTITY_NAME);
        // 设置本次展示的分录行数
        if (totalCount < allSkssq.size()) {
            model.batchCreateNewEntryRow(RENTAL_EDIT_ENTITY_NAME, allSkssq.size() - totalCount);
        } else if (totalCount > allSkssq.size()){
            for (; totalCount != allSkssq.size(); totalCount--) {
                model.deleteEntryRow(RENTAL_EDIT_ENTITY_NAME, totalCount - 1);
            }
        }
        // 获取总租金和月租期间
        BigDecimal income = (BigDecimal)model.getValue(CONTRACT_INCOME);
        // The (Integer) cast unboxes the stored month count, which is the divisor for the first
        // period's share.
        int monthNo = (Integer)model.getValue(MONTH_NO);
        // 判断租赁期间数
        if (allSkssq.size() == 1) {
            // 只有一期，将租金全部放到第一期
            model.setValue(SKSSQ, allSkssq.get(0), 0);
            // A single period takes the whole contract rent, copied as stored.
            model.setValue(RENT, model.getValue(CONTRACT_INCOME), 0);
        } else if (allSkssq.size() == 2) {
            // With two periods, the first gets income × its months / total months and the second
            // takes the remainder, so the two always add up to the income. A null result from
            // divideObject becomes zero.
            income = income == null ? BigDecimal.ZERO : income;
            // 两期：第一期按月数分摊，剩余租金放到第二期
            BigDecimal firstPeriodMonth = BigDecimal.valueOf(FcsByHireSourceInfoUtils.getFirstMonthNum((String)limit, (Date)start));
            BigDecimal firstPeriodAmount = BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth), monthNo, 2) == null ? BigDecimal.ZERO :
                    BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth), monthNo, 2);
            model.setValue(SKSSQ, allSkssq.get(0), 0);
            model.setValue(RENT, firstPeriodAmount, 0);

            model.setValue(SKSSQ, allSkssq.get(1), 1);
            model.setValue(RENT, income.subtract(firstPeriodAmount), 1);
        } else {
            // 多期：中间各期取每期租金，第一期按月数分摊，最后一期取剩余租金
            for (int row = 0; row < allSkssq.size(); row++) {
                BigDecimal currentEachIncome = (BigDecimal)model.getValue(EACH_INCOME);
                BigDecimal eachIncome;
                if (row == allSkssq.size() - 1) {
                    income = income == null ? BigDecimal.ZERO : income;
                    currentEachIncome = currentEachIncome == null ? BigDecimal.ZERO : currentEachIncome;
                    // 最后一期 = 总租金 - 中间各期租金 - 第一期租金
                    BigDecimal firstPeriodMonth = BigDecimal.valueOf(FcsByHireSourceInfoUtils.getFirstMonthNum((String)limit, (Date)start));
                    BigDecimal firstPeriodAmount = BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth), monthNo, 2) == null ? BigDecimal.ZERO :
                            BigDecimalUtil.divideObject(income.multiply(firstPeriodMonth), monthNo, 2);
                    BigDecimal lastPeriodAmount = BigDecimalUtil.subtractObject(BigDecimalUtil.subtractObject(income, currentEachIncome.multiply(new BigDecimal(allSkssq.size() - 2))), firstPeriodAmount);
                    eachIncome = lastPeriodAmount;
                    // Row 0 receives eachincome on the first pass and is overwritten here with its
                    // prorated share when the loop reaches the last row.
                    model.setValue(RENT, firstPeriodAmount, 0);
                } else {
                    eachIncome = currentEachIncome;
                }
                model.setValue(SKSSQ, allSkssq.get(row), row);
                model.setValue(RENT, eachIncome, row);
            }
        }
    }

    /**
     * 获取纳税期限对应的月数
     * @param taxLimit 纳税期限
     * @return 月数
     */
    private int getTaxLimitNo(Object taxLimit) {
        if (null == taxLimit) {
            return 0;
        }

        switch ((String) taxLimit) {
            case MONTH:
                return  MONTH_VALUE;
            case SEASON:
                return  SEASON_VALUE;
            case YEAR:
                return  YEAR_VALUE;
            case HALF_YEAR:
                return  HALF_YEAR_VALUE;
            default:
                return  DEFAULT_VALUE;
        }
    }

    /**
     * 根据日期范围定租期时间
     * @param start 合同约定租期起始日期
     * @param end 合同约定租期结束日期
     */
    private void updateMonthNo(Date start, Date end) {
        //日差超过15天按一个月计算
        int dateNo = FcsByHireSourceInfoUtils.getLocalDate(end).getDayOfMonth() - FcsByHireSourceInfoUtils.getLocalDate(start).getDayOfMonth();
        if(dateNo > HALF_MONTH_VALUE){
            dateNo = ONE_MONTH;
        }else if(dateNo < MINUS_HALF_MONTH_VALUE){
            dateNo = -ONE_MONTH;
        }else{
            dateNo = DEFAULT_VALUE;
        }
        // Date.getYear and Date.getMonth give the year and the zero-based month, so only their
        // differences matter here. A negative result is not written.
        int monthNo = (end.getYear() - start.getYear()) * 12 + (end.getMonth() - start.getMonth()) + dateNo;
        if(monthNo >= 0){
            this.getModel().setValue(MONTH_NO, monthNo);
            // Refreshes the whole view after monthnumber is written.
            this.getView().updateView();
        }
    }

    /**
     * 根据纳税期限，计算每期租金
     * @param income 合同期内租金总额
     * @param monthNo 月租期间
     * @param taxLimitNo 纳税期限对应的月数
     */
    private void updateEachIncome(Object income, Object monthNo,int taxLimitNo ) {
        // 根据条件：合同期内租金总额、月租期间和纳税期限值
        if (null == income || null == monthNo || ((BigDecimal) income).intValue() == 0
                || ((Integer)monthNo).intValue() == 0 || taxLimitNo == 0) {
            this.getModel().setValue(EACH_INCOME, 0);
        } else {
            this.getModel().setValue(EACH_INCOME, FcsByHireSourceInfoUtils.getEachIncome((BigDecimal) income, ((Integer)monthNo).intValue(), taxLimitNo));
        }
        this.getView().updateView();
    }

    /**
     * The staged "modify" rows of this bill: rentid is a rent row id of this bill (kept, or deleted
     * since the form opened) followed by "_modify".
     */
    private QFilter stagedRentFilter() {
        // Example: rows 11 and 12 plus a cached deleted id 13 give the rentid values "11_modify",
        // "12_modify" and "13_modify". A duplicate id only repeats a value in the "in" list.
        List<String> modifyIds = this.getModel().getEntryEntity(RENT_ENTRY_ENTITY).stream().map(s -> s.getString("id")).collect(Collectors.toList());
        if(null != getPageCache().get("rentidList")){
            modifyIds.addAll(SerializationUtils.fromJsonStringToList(getPageCache().get("rentidList"), String.class));
        }
        return new QFilter("rentid","in",modifyIds.stream().map(s -> s + "_modify").collect(Collectors.toList()));
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Only deletions from the rent grid are tracked; other grids return at once.
        if (!e.getEntryProp().getName().equals(RENT_ENTRY_ENTITY)) {
            return;
        }
        DynamicObjectCollection rententry = this.getView().getModel().getEntryEntity(e.getEntryProp().getName());
        // Each delete adds to the cached id list, so every rent row deleted since the form opened
        // is kept for the next save.
        int[] rowIndexs = e.getRowIndexs();
        String cachedRentids = getPageCache().get("rentidList");
        List<String> rentidList = null == cachedRentids ? new ArrayList<>(rowIndexs.length) : SerializationUtils.fromJsonStringToList(cachedRentids, String.class);
        for (int rowIndex : rowIndexs) {
            // Ids are read before the delete happens, while the row indexes still point at the
            // rows being removed.
            DynamicObject entry = rententry.get(rowIndex);
            String rentid = entry.getString("id");
            rentidList.add(rentid);
        }
        getPageCache().put("rentidList", SerializationUtils.toJsonString(rentidList));
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e){
        // After rent rows go, the grid is refreshed and every entryentity row's monthlimit is
        // recomputed, since the rows that matched its range may have changed.
        if(e.getEntryProp().getName().equals(RENT_ENTRY_ENTITY)){
            getView().updateView(RENT_ENTRY_ENTITY);
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                updateMonthLimit(i);
            }
        }
    }
}
