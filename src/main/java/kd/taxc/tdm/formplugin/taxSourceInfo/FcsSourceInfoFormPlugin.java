/*
 * Drives the property tax-source filing form: it reacts to field edits, fills defaults on new
 * records, shows or hides valuation fields by an org-level parameter, and guards and confirms the
 * land-value allocation calculation. Edits cascade: the local-management record sets the tax
 * payment limit, the limit rebuilds the tax time point choices, and the time point fills the end
 * and after month fields. Org and tax authority together set the cross-region flag. Linked asset
 * records feed the acquire date, original value and end date through updateFcValue, either at once
 * or after a Yes in a confirm box handled by confirmCallBack. Page-cache flags set on area edits
 * are read after save to warn, and cleared after a confirmed calculation.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.declare.DelcareInfoBusiness;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper;
import kd.taxc.tdm.common.license.ExtendAbstractBillPlugin;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoConstant;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

/**
 * 房产信息备案表插件
 */
public class FcsSourceInfoFormPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {
    /**
     * Assistant entity that getTaxRate loads by tax type; its entryentity rows hold the rate
     * value, the validity dates and the status.
     */
    private static final String TPO_TCVAT_ASSIST_ENTITY = "tpo_tcvat_assist";

    private static final String ORG = "org";
    private static final String TAX_RATIO = "taxratio";
    private static final String TAX_TYPE = "taxtype";
    private static final String VALUE = "fvalue1";
    private static final String STATUS = "fstatus1";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    /**
     * Rate returned when no assistant record or no valid row is found; it widens to 0.0 as a
     * double.
     */
    private static final int DEFAULT_ZERO = 0;
    /**
     * Tax type value that getTaxRate filters the assistant entity by.
     */
    private static final String FCS_CODE = "6";
    private static final String TAXAUTHORITY = "taxauthority";
    private static final String TRANSREGIONAL = "transregional";
    private static final String TAX_PAY_LIMIT = "taxpaylimit";
    private static final String TAX_TIME_POINT = "taxtimepoint";
    private static final String END_MONTH = "endmonth";
    private static final String AFTER_MONTH = "aftermonth";
    private static final String YEAR_BEFORE = "yearbefore";
    private static final String YEAR_AFTER = "yearafter";
    /**
     * Key of the house local-management base data field; the import path reads the same key as the
     * literal "basedatafield".
     */
    private static final String FCSDGL = "basedatafield";
    //面积
    private static final String AREA = "area";
    private static final String MONTHLY = "monthly";
    private static final String MONTHLIMIT = "monthlimit";
    /**
     * 查询字段
     */
     private static final String SELECTED_FIELDS = ENTRY_ENTITY + "." + VALUE
        + "," + ENTRY_ENTITY + "." + START_DATE + "," + ENTRY_ENTITY
        + "." + END_DATE + "," + ENTRY_ENTITY + "." + STATUS;

    /**
     * 注册监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plugin itself is the listener, so beforeF7Select can narrow the asset picker before
        // it opens.
        BasedataEdit assetdatas= this.getControl("assetdatas");
        assetdatas.addBeforeF7SelectListener(this);
    }

    /**
     * 字段变动
     * @param e the event object of property changed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Read before the branches because the tax-pay-limit and base data branches pass it to
        // TaxTimePointUtils to pick a default time point.
        DynamicObject apanage = (DynamicObject)getModel().getValue(FCSDGL);
        String name = e.getProperty().getName();
        // Only the first change in the set is used; the area, jyjzmj and monthly branches take its
        // old value, new value and row index.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        EntryGrid entryentity = this.getControl(ENTRY_ENTITY);
        // Focus row of the entry grid; the start and end branches use it to read and rewrite the
        // edited row.
        int focusRow = entryentity.getEntryState().getFocusRow();
        if (name.equals(ORG)) {
            // A new org recomputes the rate from the assistant table and re-checks the
            // cross-region flag against the current tax authority.
            this.getModel().setValue(TAX_RATIO, this.getTaxRate());
            this.setTransregional();
        }else if(name.equals(TAX_PAY_LIMIT)){
            String value = (String) getModel().getValue(TAX_PAY_LIMIT);
            ComboEdit comboEdit = this.getControl(TAX_TIME_POINT);
            // The choices are rebuilt for the new limit before a value is set, so the default is
            // picked from the fresh list.
            ArrayList<ComboItem> comboItems = TaxTimePointUtils.getTaxTimePoints(value);
            comboEdit.setComboItems(comboItems);
            getModel().setValue(TAX_TIME_POINT,TaxTimePointUtils.getTaxTimePointValue(comboItems,apanage,value));
        }else if(name.equals(TAX_TIME_POINT)){
            // Before-year timing fills the end month from the local-management record; any other
            // timing clears it.
            if(getModel().getValue(TAX_TIME_POINT).equals(YEAR_BEFORE)){
                getModel().setValue(END_MONTH, TaxTimePointUtils.getEndMonth(apanage));
            }else{
                getModel().setValue(END_MONTH, "");
            }
            // After-year timing sets the after month to "1"; any other timing clears it.
            if(YEAR_AFTER.equals(getModel().getValue(TAX_TIME_POINT))){
                getModel().setValue(AFTER_MONTH, "1");
            }else{
                getModel().setValue(AFTER_MONTH, "");
            }
        }else if(FCSDGL.equals(name)){
            DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if(newValue != null){

                // When the chosen record's number equals this code, both hire fields are reset to
                // zero.
                if("SZSSWJ".equals(newValue.getString("number"))){
                    getModel().setValue("hireassertvalue", 0);
                    getModel().setValue("hirearea", 0);
                }
            }
            if(newValue != null){
                // The payment limit is copied from the record's fcsbypricelimit; the combo below
                // is rebuilt even when the field was cleared, using whatever limit the model now
                // holds.
                String taxLimit = newValue.getString("fcsbypricelimit");
                getModel().setValue(TAX_PAY_LIMIT, taxLimit);
            }
            String value = (String) getModel().getValue(TAX_PAY_LIMIT);
            ComboEdit comboEdit = this.getControl(TAX_TIME_POINT);
            ArrayList<ComboItem> comboItems = TaxTimePointUtils.getTaxTimePoints(value);
            comboEdit.setComboItems(comboItems);
            getModel().setValue(TAX_TIME_POINT,TaxTimePointUtils.getTaxTimePointValue(comboItems,apanage,value));
        }else if (AREA.equals(name)){
            if (org != null) {
                // An area change is tracked only when the tcret parameter assertvalueform is true
                // for the org. A change counts when either side is null or the values differ by
                // compareTo, so 100 to 100.00 is not a change.
                Boolean assertvalueform= (Boolean) SystemParamUtil.getAppParameter("tcret", "assertvalueform", org.getLong("id"));
                if(assertvalueform != null && assertvalueform) {
                    BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
                    BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                    if(newValue == null || oldValue == null || newValue.compareTo(oldValue)!=0){
                        // This flag is read after a successful save to warn, and is reset to
                        // "false" in confirmCallBack.
                        getPageCache().put("areachange","true");
                    }
                }
            }
        }else if ("jyjzmj".equals(name)){
            if (org != null) {
                // Same rule as for area, for the jyjzmj area field, with its own cache flag.
                Boolean assertvalueform= (Boolean) SystemParamUtil.getAppParameter("tcret", "assertvalueform", org.getLong("id"));
                if(assertvalueform != null && assertvalueform) {
                    BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
                    BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                    if (newValue == null || oldValue == null || newValue.compareTo(oldValue) != 0) {
                        getPageCache().put("jyjzmjchange", "true");
                    }
                }
            }
        }else if (MONTHLY.equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Monthly sits on an entry row, so the change's row index addresses the row: unticked
            // sets monthlimit to null, ticked sets it to zero.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if(newValue.equals(false))
                this.getModel().setValue(MONTHLIMIT, null, rowIndex);
            else{
                this.getModel().setValue(MONTHLIMIT, BigDecimal.ZERO, rowIndex);
            }
        } else if("accountorg".equals(name)){
            // Both asset fields are cleared because the asset picker filter in beforeF7Select
            // depends on the accounting org.
            getModel().setValue("assetdata", null);
            getModel().setValue("assetdatas", null);
        }else if("start".equals(name)){//减免开始时间保存为前端选择的月份的1号
            Date jmstart = (Date) this.getModel().getValue("start", focusRow);
            // The date is snapped to the first of its month, e.g. the 15th becomes the 1st; the
            // equality check stops a date already on the 1st from being written again.
            if(jmstart != null && !jmstart.equals(DateUtils.getFirstDateOfMonth(jmstart))) {
                this.getModel().setValue("start", DateUtils.getFirstDateOfMonth(jmstart), focusRow);
                return;
            }
        }else if("end".equals(name)){//减免结束时间保存为后前端选择的月份的最后一天
            Date jmend = (Date) this.getModel().getValue("end", focusRow);
            // The date is snapped to the last day of its month, e.g. the 10th of a 30-day month
            // becomes the 30th; a date already there is left alone.
            if(jmend != null && !jmend.equals(DateUtils.getLastDateOfMonth2(jmend))) {
                this.getModel().setValue("end", DateUtils.getLastDateOfMonth2(jmend), focusRow);
                return;
            }
        }else if("assetdatas".equals(name)){
            DynamicObjectCollection assetdatas = (DynamicObjectCollection)this.getModel().getValue("assetdatas");
            if(assetdatas != null && assetdatas.size() > 0){
                //取得日期、房屋原值、终止日期均未填写时直接带出资产数据，否则确认后覆盖
                Object acquiredate = this.getModel().getValue("acquiredate");
                BigDecimal housevalue = (BigDecimal)this.getModel().getValue("housevalue");
                Object changedate = this.getModel().getValue("changedate");
                // Asset data fills the form at once only when the acquire date is empty, house
                // value is null or zero, and the change date is empty. Otherwise a Yes/No prompt
                // with callback id updateassetdata asks first, and only Yes in confirmCallBack
                // applies it.
                if(acquiredate == null && (housevalue == null || (housevalue.compareTo(BigDecimal.ZERO) == 0)) && changedate == null){
                    this.updateFcValue();
                }else{
                    String msg = ResManager.loadKDString("关联“资产编码”将覆盖已填写的“房产原值（初始价值）、房产取得时间、纳税义务终止时间”，请确认。", "FcsSourceInfoFormPlugin_13", "taxc-tdm-formplugin", new Object[0]);
                    String leftDesc = ResManager.loadKDString("取消", "FcsSourceInfoFormPlugin_14", "taxc-tdm-formplugin", new Object[0]);
                    String rightDesc = ResManager.loadKDString("确认", "FcsSourceInfoFormPlugin_15", "taxc-tdm-formplugin", new Object[0]);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("updateassetdata", this);
                    // Button labels are keyed by MessageBoxResult values: No shows the cancel text
                    // and Yes shows the confirm text.
                    Map<Integer, String> btnNameMaps = new HashMap<>(8);// 展示名称集合
                    btnNameMaps.put(MessageBoxResult.No.getValue(), leftDesc);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), rightDesc);
                    MessageBoxOptions options = MessageBoxOptions.YesNo;
                    this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
                }
            }
        }else if("taxauthority".equals(name)){
            this.setTransregional();
        }
    }
    /**
     * New records first get the tax authority from the org. Only when the custom param source is
     * assetdata are assets, a single number and name, the tax org and the accounting org preset,
     * and then values pulled from the assets.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //财税主体信息
        setTaxOfficeVal();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String source = (String)params.get("source");
        // Custom params are cast without checks; a missing key yields null and skips its step.
        List<Long> assetids = (List<Long>)params.get("assetids");
        List<String> assetnumbers = (List<String>)params.get("assetnumbers");
        List<String> assetnames = (List<String>)params.get("assetnames");
        String accountorgId = (String) params.get("accountorg");
        if("assetdata".equals(source)){
            if(assetids != null){
                this.getModel().setValue("assetdatas",assetids.toArray());
            }
            // Number and name are copied only when exactly one asset was passed.
            if(assetnumbers != null && assetnumbers.size() == 1){
                this.getModel().setValue("number",assetnumbers.get(0));
            }
            if(assetnames != null && assetnames.size() == 1){
                this.getModel().setValue("name",assetnames.get(0));
            }
            if (accountorgId != null){
                //核算组织获取默认综合组织
                Long taxOrgId= FcsTdsTaxsourceServiceHelper.queryDefaultTaxOrgId(Long.parseLong(accountorgId));
                // The default tax org is set before ORG is read below, so the dimension check uses
                // it.
                this.getModel().setValue(ORG,taxOrgId);
            }

            //综合组织是否按核算组织维度管理
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            // A missing org becomes id 0 for the dimension check.
            Long orgId = EmptyCheckUtils.isNotEmpty(org) ? org.getLong("id") : 0L;
            // 综合组织否按核算组织维度管理
            if (FcsTdsTaxsourceServiceHelper.isDimensionByAccountOrg(orgId, BaseTaxCategory.FCS)) {
                // Set only when the org manages this tax by accounting org; with no accountorg
                // param the field gets 0.
                this.getModel().setValue("accountorg", accountorgId != null ? Long.parseLong(accountorgId) : 0L);
            }
            // The asset lists are removed from the custom params after use; source and accountorg
            // stay.
            params.remove("assetids");
            params.remove("assetnumbers");
            params.remove("assetnames");
            // Runs after the org is set, because updateFcValue does nothing without an org or any
            // assets.
            updateFcValue();
        }
    }

    /**
     * Both combos are rebuilt on each bind: the limit choices are fixed, and the time point
     * choices follow the stored limit.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //根据纳税期限设置纳税时间点下拉项
        String value = (String) getModel().getValue(TAX_PAY_LIMIT);
        ComboEdit comboEditTaxpaylimit = this.getControl(TAX_PAY_LIMIT);
        comboEditTaxpaylimit.setComboItems(TaxTimePointUtils.getTaxpaylimitPoints());
        ComboEdit comboEdit = this.getControl(TAX_TIME_POINT);
        comboEdit.setComboItems(TaxTimePointUtils.getTaxTimePoints(value));
        //设置控件的可见性
        setVisableEnable();
    }

    /**
     * 设置附表页签、计算按钮以及计算面积相关的页签的可见性
     */
    private void setVisableEnable() {
        // Valuation fields and the calculate button start hidden and are shown only when an org
        // exists and assertvalueform is true for it.
        this.getView().setVisible(false, "calculate");
        this.getView().setVisible(false, "calculate", "fieldsetpanelap", "bghousevalue", "bgequipmentvalue", "bgvalue");
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org != null) {
            Boolean assertvalueform = (Boolean) SystemParamUtil.getAppParameter("tcret", "assertvalueform", org.getLong("id"));
            if (assertvalueform != null && assertvalueform) {
                this.getView().setVisible(true, "calculate");
                this.getView().setVisible(true, "calculate", "fieldsetpanelap", "bghousevalue", "bgequipmentvalue", "bgvalue");
            }else {
                this.getView().setVisible(false, "calculate");
                this.getView().setVisible(false, "calculate", "fieldsetpanelap", "bghousevalue", "bgequipmentvalue", "bgvalue");
            }
        }
        //房产查看档案界面只能查看，核算组织控件隐藏
        if (isTaxsourcePreViewMode()) {
            this.getView().setVisible(false, "accountorg", "bizdimensiontype", "bizdimensionname", "bizdimensionid","bgvalue");
        }
    }

    /**
     * 计算操作禁止非法数据
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Calculate is cancelled when the linked land source or this record has enable "0"; both
        // checks run, so both tips can appear.
        if (StringUtil.equals(operate.getOperateKey(), "calculate")) {
            DynamicObject landtaxsource = (DynamicObject) this.getModel().getValue("landtaxsource");
            if (landtaxsource != null && "0".equals(landtaxsource.getString("enable"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("土地税源编号%s已禁用。", "FcsSourceInfoFormPlugin_5", "taxc-tdm-formplugin", new Object[0]), landtaxsource.getString("number")));
                args.setCancel(true);
            }
            String enable = (String) this.getModel().getValue("enable");
            if ("0".equals(enable)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("房产编号%s已禁用", "FcsSourceInfoFormPlugin_6", "taxc-tdm-formplugin", new Object[0]), this.getModel().getValue("number")));
                args.setCancel(true);
            }
        }
    }

    /**
     * 计算后弹出确认框，保存后提示数据校验结果
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);

        DynamicObject landtaxsource = (DynamicObject)this.getModel().getValue("landtaxsource");
        // After a successful calculate, an OK/Cancel prompt with callback id calculateConfirm asks
        // before adjusting every house linked to the land number; labels are mapped for Cancel and
        // Yes.
        if ("calculate".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("calculateConfirm", this);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "FcsSourceInfoFormPlugin_14", "taxc-tdm-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "FcsSourceInfoFormPlugin_3", "taxc-tdm-formplugin", new Object[0]));
            String msg = String.format(ResManager.loadKDString("所有关联土地编号%s（土地编号）的房产应摊入土地价值等即将发生联动调整，是否要执行此操作？", "FcsSourceInfoFormPlugin_4", "taxc-tdm-formplugin", new Object[0]), landtaxsource != null ? landtaxsource.getString("number") : "");

            this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        }
        
        // Post-save checks run only on success, with an org, and with assertvalueform true.
        if ("save".equals(operateKey)&&afterDoOperationEventArgs.getOperationResult().isSuccess()&&org != null) {
            Boolean assertvalueform = (Boolean)SystemParamUtil.getAppParameter("tcret","assertvalueform", org.getLong("id"));
            if(assertvalueform !=null && assertvalueform){
                // A flag counts only when a land source is linked; with both flags set, the
                // combined tip is shown instead of the single ones.
                boolean areaChanged = ("true".equals(getPageCache().get("areachange")))&&landtaxsource!=null;
                boolean jyjzmjChanged = ("true".equals(getPageCache().get("jyjzmjchange")))&&landtaxsource!=null;
                if (jyjzmjChanged&&areaChanged){
                    this.getView().showTipNotification(ResManager.loadKDString("当前房产计容建筑面积、建筑面积发生变化，尚未重新计算摊入土地价值，请注意核实数据准确性。", "FcsSourceInfoFormPlugin_17", "taxc-tdm-formplugin", new Object[0]));
                }else if (jyjzmjChanged){
                    this.getView().showTipNotification(ResManager.loadKDString("当前房产计容建筑面积发生变化，尚未重新计算摊入土地价值，请注意核实数据准确性。", "FcsSourceInfoFormPlugin_18", "taxc-tdm-formplugin", new Object[0]));
                }else if (areaChanged){
                    this.getView().showTipNotification(ResManager.loadKDString("当前房产建筑面积发生变化，尚未重新计算摊入土地价值，请注意核实数据的准确性。", "FcsSourceInfoFormPlugin_19", "taxc-tdm-formplugin", new Object[0]));
                }
                BigDecimal assertvalue = (BigDecimal) getModel().getValue("assertvalue");
                BigDecimal housevalue = (BigDecimal) getModel().getValue("housevalue");
                BigDecimal equipmentvalue = (BigDecimal) getModel().getValue("equipmentvalue");
                BigDecimal value = (BigDecimal) getModel().getValue("value");
                // The original value must equal house value plus equipment value plus allocated
                // land value; e.g. 1000 against 600+100+300 matches and shows no tip, and
                // compareTo ignores scale.
                if (assertvalue.compareTo(housevalue.add(equipmentvalue.add(value))) != 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前“房产原值（元）”不等于房屋原值、房屋附属设备及配套设备、应摊入土地价值的初始价值合计值，请校验数据的准确性。", "FcsSourceInfoFormPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                }
            }
        }
    }


    /**
     * 计算摊入土地价值的确认弹窗回调函数
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Area, id and land source are read before the callback id is checked, since the calculate
        // branch needs all three.
        BigDecimal area = (BigDecimal)getModel().getValue(AREA);
        Long id = this.getModel().getDataEntity().getLong("id");
        DynamicObject landtaxsource = (DynamicObject)this.getModel().getValue("landtaxsource");
        if ("calculateConfirm".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            StringBuilder stringBuilder = new StringBuilder();
            if (landtaxsource != null) {
                // The helper appends failures to the builder; a non-blank builder turns the log
                // text into the failure message and shows the errors.
                FcsTdsTaxsourceServiceHelper.updateTdsFcsInfo(stringBuilder, landtaxsource.getLong("id"), id, area);
                String operateDescription = String.format(ResManager.loadKDString("计算土地编号%1$s关联房产的应摊入土地价值，房产编号“%2$s”应摊入土地价值数据推送成功。", "FcsSourceInfoFormPlugin_8", "taxc-tdm-formplugin", new Object[0]), landtaxsource.getString("number"), getModel().getValue("number"));
                // Flags are cleared so the next save does not warn about a change already
                // recalculated.
                getPageCache().put("areachange", "false");
                getPageCache().put("jyjzmjchange", "false");
                // The form is refreshed, then the area captured before the refresh is written
                // back.
                this.getView().invokeOperation("refresh");
                getModel().setValue(AREA, area);
                if (StringUtil.isNotBlank(stringBuilder.toString())) {
                    this.getView().showErrorNotification(stringBuilder.toString());
                    operateDescription = String.format(ResManager.loadKDString("计算土地编号%1$s关联房产的应摊入土地价值，房产编号“%2$s”应摊入土地价值数据推送失败。", "FcsSourceInfoFormPlugin_9", "taxc-tdm-formplugin", new Object[0]), landtaxsource.getString("number"), this.getModel().getValue("number"));
                }
                String operateName = ResManager.loadKDString("计算应摊入土地价值", "FcsSourceInfoFormPlugin_7", "taxc-tdm-formplugin", new Object[0]);
                // An operation log entry records the success or failure text built above.
                OperatorDialogUtils.operateDialog("ccxws","tdm_fcs_basic_info",operateName,operateDescription);
            }
        }
        // Yes on the overwrite prompt applies the asset values; No leaves the form as it is.
        if("updateassetdata".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            this.updateFcValue();
        }
    }

    /**
     * Aggregates the linked assets: the earliest start date becomes the acquire date, the summed
     * initial value becomes the original value, and the latest cleaning date becomes the end date.
     * It does nothing without assets or an org.
     */
    private void updateFcValue() {
        DynamicObjectCollection assetdatas = (DynamicObjectCollection)this.getModel().getValue("assetdatas");
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if(assetdatas != null && assetdatas.size() > 0 && org != null){
            //更新取得日期
            Optional<DynamicObject> startdateOpt = assetdatas.stream().filter(a -> a.getDynamicObject("fbasedataid").getDate("startdate")!= null).min(Comparator.comparing(a -> a.getDynamicObject("fbasedataid").getDate("startdate")));
            if(startdateOpt.isPresent()){
                this.getModel().setValue("acquiredate",startdateOpt.get().getDynamicObject("fbasedataid").getDate("startdate"));
            }
            //根据参数表
            Boolean assertvalueform = (Boolean)SystemParamUtil.getAppParameter("tcret","assertvalueform", org.getLong("id"));
            List<BigDecimal> assetsvalueList = assetdatas.stream().map(a -> a.getDynamicObject("fbasedataid").getBigDecimal("initval")).collect(Collectors.toList());
            // Initial values are summed from zero, e.g. 100 and 200 give 300.
            BigDecimal assetsvalue = assetsvalueList.stream()
                    .reduce(BigDecimal.ZERO, (accumulator, item) -> accumulator.add(item));
            //更新房产原值 如果初始价值为空,取资产价值
            if(assetsvalue == null || assetsvalue.compareTo(BigDecimal.ZERO) == 0){
                List<BigDecimal> valueList = assetdatas.stream().map(a -> a.getDynamicObject("fbasedataid").getBigDecimal("assetsvalue")).collect(Collectors.toList());
                assetsvalue = valueList.stream()
                        .reduce(BigDecimal.ZERO, (accumulator, item) -> accumulator.add(item));
            }
            // With assertvalueform true the sum goes to house value, one part of the total checked
            // after save; otherwise it goes straight to the original value.
            if(assertvalueform !=null && assertvalueform){
                this.getModel().setValue("housevalue",assetsvalue);
            }else{
                this.getModel().setValue("assertvalue",assetsvalue);
            }
            //更新终止日期
            Optional<DynamicObject> cleaningdateOpt = assetdatas.stream().filter(a -> a.getDynamicObject("fbasedataid").getDate("cleaningdate")!= null).max(Comparator.comparing(a -> a.getDynamicObject("fbasedataid").getDate("cleaningdate")));
            if(cleaningdateOpt.isPresent()){
                // The latest cleaning date is moved to the last day of its month before it becomes
                // the change date.
                this.getModel().setValue("changedate",DateUtils.getLastDateOfMonth(cleaningdateOpt.get().getDynamicObject("fbasedataid").getDate("cleaningdate")));
            }
        }
    }

    /**
     * 获取税率
     * @return
     */
    private double getTaxRate() {
        // Loads every assistant record of this tax type and returns the value of the first valid
        // entry found, record by record, parsed as a double; a non-numeric value throws
        // NumberFormatException.
        QFilter taxTypefilter = new QFilter(TAX_TYPE, "=", FCS_CODE);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(TPO_TCVAT_ASSIST_ENTITY, SELECTED_FIELDS, new QFilter[]{taxTypefilter});
        if(null == dynamicObjects || dynamicObjects.length == 0){
            return DEFAULT_ZERO;
        }
        for(DynamicObject dynamicObject : dynamicObjects){
            DynamicObject validEntry = getValidObj(dynamicObject);
            if(null != validEntry){//查询到有效的明细数据
                return Double.parseDouble(validEntry.getString(VALUE));
            }
        }
        return DEFAULT_ZERO;
    }

    /**
     * 获取有效的明细数据
     * @param dynamicObject
     * @return
     */
    private DynamicObject getValidObj(DynamicObject dynamicObject) {
        // An entry is valid when its start is set and strictly before now, its end is null or
        // strictly after now, and its status is true; e.g. yesterday to no end, enabled, is valid.
        Date now = new Date();
        DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
        for(DynamicObject sonObj : dynamicObjects){
            Date start = sonObj.getDate(START_DATE);
            Date end = sonObj.getDate(END_DATE);
            boolean status = sonObj.getBoolean(STATUS);
            if(null == start || !now.after(start) || !(null == end ? true : now.before(end)) || !status){//无效
                continue;
            }
            return sonObj;
        }
        return null;
    }

    /**
     * 设置财政机关
     */
    private void setTaxOfficeVal() {
        //设置税源主管机关
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if(null != org){
            // The first office returned becomes the tax authority, and cross-region is set "false"
            // since that is the org's own office; on failure or empty data nothing changes.
            TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(org.getLong("id")));
            if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())){
                this.getModel().setValue(TAXAUTHORITY, result.getData().get(0));
                this.getModel().setValue(TRANSREGIONAL, "false");
            }
        }
    }

    /**
     * 设置是否跨区
     */
    private void setTransregional(){
        //设置税源主管机关
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        // Needs both org and authority; it compares the org's first tax office with the chosen
        // authority through isKqysb and stores "true" or "false". A failed lookup leaves the flag
        // unchanged.
        DynamicObject taxauthority = (DynamicObject) this.getModel().getValue(TAXAUTHORITY);
        if(null != org && taxauthority != null){
            TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxOfficeIdByOrgId(Collections.singletonList(org.getLong("id")));
            if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())){
                Long normalTaxOffice = result.getData().get(0);//所属财税管理机关
                boolean isKqysb = DelcareInfoBusiness.isKqysb(normalTaxOffice, taxauthority.getLong("id"));
                if(isKqysb){
                    this.getModel().setValue(TRANSREGIONAL, "true");
                }else{
                    this.getModel().setValue(TRANSREGIONAL, "false");
                }
            }
        }
    }
    /**
     * 资产编码选择前设置过滤条件
     * @param evt 选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Assets offered must not be cleaned, must be enabled, and must come from fcssource; the
        // tax org filter then depends on whether the org manages by accounting org.
        if("assetdatas".equals(evt.getProperty().getName())){
            ListFilterParameter listFilterParameter = ((ListShowParameter)evt.getFormShowParameter()).getListFilterParameter();
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("assetstatus", "!=", "clean"));
            filters.add(new QFilter("enable","=","1"));
            filters.add(new QFilter("sourcetype","=","fcssource"));
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            // A missing org becomes id 0, as in afterCreateNewData.
            Long orgId = EmptyCheckUtils.isNotEmpty(org) ? org.getLong("id") : 0L;
            if (FcsTdsTaxsourceServiceHelper.isDimensionByAccountOrg(orgId, BaseTaxCategory.FCS)) {
                if (EmptyCheckUtils.isNotEmpty(accountorg)){
                    filters.add(new QFilter("taxorg","=",accountorg.getLong("id")));
                }else {
                    // Without an accounting org the picker is cancelled with an error rather than
                    // opened unfiltered by org.
                    this.getView().showErrorNotification(ResManager.loadKDString("请先填写核算组织。","FcsSourceInfoFormPlugin_16","taxc-tdm-formplugin",new Object[0]));
                    evt.setCancel(true);
                }
            } else {
                Date now = new Date();
                // Accounting orgs linked to the tax org are taken at the current instant, used as
                // both range ends.
                List<Long> accountOrgs = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(orgId), now, now);
                filters.add(new QFilter("taxorg","in",accountOrgs));
            }
            // The built list replaces the picker's QFilters.
            listFilterParameter.setQFilters(filters);
        }


    }

    /**
     * 房产信息引入税源
     * @param e
     */
    @Override
    public void initImportData (InitImportDataEventArgs e){
        // Import resolves related data in batches first: all org and accounting org numbers in one
        // main-data query, all local-management names in one query, plus all asset data; then each
        // row is handled with those results.
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        Map<String, Object> option = e.getOption();
        String apiSource = (String) option.get("is_importinit");
        // The is_importinit option "true" marks an API import, which skips asset resolution below.
        boolean isApiSource = "true".equals(apiSource);
        List<Map<String, Object>> orgList = sourceDataList.stream()
                .map(s -> (Map<String, Object>) s.get(ORG))
                .collect(Collectors.toList());
        List<Map<String, Object>> accountorgList = sourceDataList.stream()
                .map(s -> (Map<String, Object>) s.get("accountorg"))
                .collect(Collectors.toList());
        List<String> orgNumberList = orgList.stream()
                .filter(s -> s != null)
                .map(s -> (String) s.get("number"))
                .collect(Collectors.toList());
        List<String> accountorgNumberList = accountorgList.stream()
                .filter(s -> s != null)
                .map(s -> (String) s.get("number"))
                .collect(Collectors.toList());
        //将accountorgNumberList放入orgNumberList
        orgNumberList.addAll(accountorgNumberList);
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNums(orgNumberList);
        List<DynamicObject> orgObjects = new ArrayList<>();
        if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())){
            // When the query fails or returns nothing, orgObjects stays an empty list.
            orgObjects = result.getData();
        }
        List<Map<String, Object>> basedatafieldList = sourceDataList.stream()
                .map(s -> (Map<String, Object>) s.get(FCSDGL))
                .collect(Collectors.toList());
        List<String> nameList = basedatafieldList.stream()
                .filter(s -> s != null)
                .filter(s -> s.get("name") != null)
                .map(s -> ((String) s.get("name")).trim())
                .collect(Collectors.toList());
        //查询房产属地管理及资产数据
        DynamicObjectCollection fcsApanages = FcsTdsTaxsourceServiceHelper.getFcsApanage(nameList);
        DynamicObjectCollection assetObjects = FcsTdsTaxsourceServiceHelper.getAssetDatas();
        //处理纳税期限及资产编号
        for (Map<String, Object> data : sourceDataList) {
            // Errors are collected per row; any text cancels that row with a message.
            StringBuilder errors = new StringBuilder();
            setTaxPayLimit(data, fcsApanages,errors);
            //api接口导入忽略此处
            if (!isApiSource) {
                FcsTdsTaxsourceServiceHelper.setAssetdatas(isApiSource, data, orgObjects, assetObjects, errors);
            }
            if (StringUtils.isNotBlank(errors.toString())) {
                e.addCancelMessage(0, 0, 0, errors.toString());
            }

        }
    }

    /**
     * Matches the row's management name, trimmed, to the first loaded record with that name. A
     * disabled record ("0") adds an error. An enabled one fills the limit and time point only when
     * the row has no limit. With no base data and no limit, the limit becomes "false".
     */
    private static void setTaxPayLimit(Map<String, Object> data,DynamicObjectCollection fcsApanages,StringBuilder errors) {
        Map<String, Object> basedatafield = (Map<String, Object>) data.get("basedatafield");
        String taxpaylimit =(String) data.get("taxpaylimit");
        if(basedatafield != null) {
           String name = (String)basedatafield.get("name");
            if(name !=null){
                // Only the imported name is trimmed; the stored name is compared as loaded, and no
                // match leaves the row unchanged.
                Optional<DynamicObject> optional = fcsApanages.stream().filter(s -> name.trim().equals(s.getString("name"))).findFirst();
                if (optional.isPresent()) {
                    DynamicObject apanage = optional.get();
                    if("0".equals(apanage.getString("enable"))){
                        errors.append(String.format(ResManager.loadKDString("“房产属地管理”下“房产属地管理名称=%s”引入不成功。可能的原因是：1、房产属地管理名称不正确；2、不符合基础资料字段查询条件。", "FcsSourceInfoImportPlugin_1", "taxc-tdm-formplugin", new Object[0]), name));
                    }else{
                        if(StringUtil.isBlank(taxpaylimit)){
                            String taxLimit = apanage.getString("fcsbypricelimit");
                            data.put("taxpaylimit",taxLimit);
                            SourceInfoConstant.setTaxTimePoint(data,apanage,"fcsbypricelimit");
                        }
                    }
                }
            }
        }else{
            if(StringUtil.isBlank(taxpaylimit)){
                data.put("taxpaylimit","false");
                // The time point is derived by TaxTimePointUtils.adapter from an empty value and
                // the "false" limit.
                data.put("taxtimepoint",TaxTimePointUtils.adapter("","false"));
            }
        }
    }

    /*
     * 是否是查档模式
     */
    private boolean isTaxsourcePreViewMode(){
        // Preview mode means the custom params carry a non-empty xmlMetaData.
        Map<String,Object> map = this.getView().getFormShowParameter().getCustomParams();
        String metaDataXml = (String)map.get("xmlMetaData");
        if(kd.bos.util.StringUtils.isNotEmpty(metaDataXml)){
            return true;
        }
        return false;
    }
}
