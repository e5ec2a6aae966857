/*
 * A form plugin for entering employee income by tax period. On a new form, afterBindData fills the
 * tax period with the previous month and the organization with a fistax organization, and
 * beforeClosed clears the changed flags of those two fields. The chosen income project decides
 * which entry columns are visible, and changing it clears every entry row. The project F7 is
 * limited by business definition name. The name F7 is limited to tdm_userbaseinfo records of the
 * chosen organization up to the tax period, one per name and card number, and picking a name can
 * fill the row's reduction.
 */
package kd.taxc.tdm.formplugin.userincome;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tdm.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 记员工收入
 */
public class UserIncomePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Every field that setVisible hides and a project change clears. Each field in SALARY_FIELDS,
     * BONUS_FIELDS and LABOUR_FIELDS must also be listed here, or it stays visible after switching
     * to a project that does not use it.
     */
    private static final String[] ALL_FIELDS = new String[]{"yssr", "cost", "bqmssrhj", "recost", "jbylbxf", "jbyilbxf", "sybxf", "zfgjj",
            "annuity", "healthinsurance", "taxdeferral", "property", "allowdeduct", "other", "accumulateincome", "accumulaterecost", "accumulatespecial", "ljznjy",
            "ljsylr", "ljzfdklx", "zfzj", "jxjy", "threesyxyyezh", "grylj", "taxreductionratio", "zykcdjze",
            "payable", "rate", "deduct", "payabletaxamount", "retaxamount", "paidalreadyamount", "taxrefundamount", "notes","reduction",
            "qnycxjje"};
    // 正常工资薪金属性
    private static final String[] SALARY_FIELDS = new String[]{"yssr", "bqmssrhj", "jbylbxf", "jbyilbxf", "sybxf", "zfgjj", "ljznjy",
            "ljsylr", "ljzfdklx", "zfzj", "jxjy", "threesyxyyezh", "grylj", "annuity", "healthinsurance", "taxdeferral", "other",
            "zykcdjze", "payable", "payabletaxamount", "retaxamount", "paidalreadyamount", "taxrefundamount", "notes","reduction"};
    // 全年一次性奖金收入属性
    private static final String[] BONUS_FIELDS = new String[]{"qnycxjje","bqmssrhj", "other", "zykcdjze",
            "payable", "payabletaxamount", "reduction", "retaxamount", "paidalreadyamount", "taxrefundamount", "notes"};
    // 劳务报酬所得属性
    private static final String[] LABOUR_FIELDS = new String[]{"yssr", "cost", "bqmssrhj", "healthinsurance", "taxdeferral", "allowdeduct", "other",
            "payable", "payabletaxamount", "retaxamount", "paidalreadyamount", "taxrefundamount", "notes","reduction"};


    @Override
    public void registerListener(EventObject e) {
        // 给F7添加监听器
        BasedataEdit project = this.getControl("project");
        // The same listener instance serves both F7 fields, so beforeF7Select branches on the
        // property name.
        project.addBeforeF7SelectListener(this);
        BasedataEdit name = this.getControl("name");
        name.addBeforeF7SelectListener(this);
        this.addItemClickListeners("advcontoolbarap");
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Defaults are filled only for new forms. The visibility step below runs on every bind, so
        // an opened existing record shows the columns for its saved project.
        if (OperationStatus.ADDNEW == status) {
            // 所属期
            getModel().setValue("taxperiod",getLastMonth());
            // 组织
            setTaxcOrg();

        }
        // 控制列是否显示
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("project");
        setVisible(dynamicObject);
        super.afterBindData(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case "project":
                // Only the first entry of the change set is read. If clearing each row's name
                // raises a name change with a null value, the null check in the name branch
                // ignores it.
                DynamicObject dynamicObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
                // 控制分录属性
                setVisible(dynamicObject);
                // 清空分录数据
                DynamicObjectCollection detailentry = this.getModel().getEntryEntity("detailentry");
                if(detailentry.size() > 0){
                    for(int i = 0; i < detailentry.size(); i++){
                        getModel().setValue("name", null, i);
                        getModel().setValue("workno", null, i);
                        getModel().setValue("cardtype", null, i);
                        getModel().setValue("cardno", null, i);
                        int finalI = i;
                        // finalI copies the loop index because the lambda can only capture an
                        // effectively final variable; every column in ALL_FIELDS is cleared,
                        // visible or not.
                        Arrays.stream(ALL_FIELDS).forEach(field -> getModel().setValue(field,null, finalI));
                    }
                }
                break;
            case "name":
                DynamicObject name = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if(Objects.nonNull(name)){
                    int index = e.getChangeSet()[0].getRowIndex();
                    // 携带数据
                    name = BusinessDataServiceHelper.loadSingleFromCache(name.getPkValue(),name.getDataEntityType().getName());
                    // 特殊人群是否是个人所得税扣除项
                    String specialcase = name.getString("specialcase");
                    // The picked record was reloaded in full from cache before specialcase is
                    // read. Any non-empty value fills the row's reduction with the
                    // tpo_taxdeduction record numbered 05012710; UserBaseTask writes "1" there for
                    // special-group type "0".
                    if(specialcase.length() > 0){
                        DynamicObject reduction = BusinessDataServiceHelper.loadSingleFromCache("tpo_taxdeduction",
                                "id",new QFilter[]{
                                        new QFilter("number", "=","05012710")
                                });
                        // When specialcase is empty, reduction is not written and the row keeps
                        // its current value.
                        getModel().setValue("reduction",reduction,index);
                    }
                }
                break;
            default:
                break;
        }
        super.propertyChanged(e);
    }

    /**
     * 控制字段是否可见
     * @param dynamicObject 所得项目
     */
    private void setVisible(DynamicObject dynamicObject) {
        // 初始化所有字段都不可见
        getView().setVisible(Boolean.FALSE, ALL_FIELDS);
        // Everything in ALL_FIELDS is hidden first, so a field shows only if the matched set lists
        // it. Fields in none of the three sets, such as rate, deduct or property, stay hidden for
        // every project, and a null or unmatched project hides them all.
        if (Objects.nonNull(dynamicObject)) {
            // 携带数据
            dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(), dynamicObject.getDataEntityType().getName());
            // The project's name is compared with localized resource strings, so a match depends
            // on the stored name equalling the text for the current language; the two labour names
            // share LABOUR_FIELDS.
            String strName = dynamicObject.getString("name");
            // 正常工资薪金属性
            if (StringUtil.equals(ResManager.loadKDString("正常工资薪金", "UserIncomePlugin_0", "taxc-tdm-formplugin"), strName)) {
                changeName("other",ResManager.loadKDString("其他", "UserIncomePlugin_5", "taxc-tdm-formplugin"));
                getView().setVisible(Boolean.TRUE, SALARY_FIELDS);
            }
            // 全年一次性奖金收入属性
            if (StringUtil.equals(ResManager.loadKDString("全年一次性奖金收入", "UserIncomePlugin_2", "taxc-tdm-formplugin"), strName)) {
                changeName("other",ResManager.loadKDString("其他", "UserIncomePlugin_5", "taxc-tdm-formplugin"));
                getView().setVisible(Boolean.TRUE, BONUS_FIELDS);
            }
            // 劳务报酬所得属性
            if (StringUtil.equals(ResManager.loadKDString("一般劳务报酬所得", "UserIncomePlugin_3", "taxc-tdm-formplugin"), strName) ||
                    StringUtil.equals(ResManager.loadKDString("法律援助补贴劳务报酬", "UserIncomePlugin_4", "taxc-tdm-formplugin"), strName)) {
                // Labour projects relabel the other column with a different caption; the salary
                // and bonus branches set it back, so the caption follows the current project.
                changeName("other",ResManager.loadKDString("其他扣除", "UserIncomePlugin_6", "taxc-tdm-formplugin"));
                getView().setVisible(Boolean.TRUE, LABOUR_FIELDS);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW == status) {
            DynamicObject dyo = getModel().getDataEntity();
            DynamicProperty orgDataProp = dyo.getDynamicObjectType().getProperty("org_id");
            DynamicProperty taxperiodDataProp = dyo.getDynamicObjectType().getProperty("taxperiod");
            // The org and taxperiod values set in afterBindData would otherwise count as business
            // changes. Resetting their flags keeps a new form whose only edits are those defaults
            // from being treated as modified when it closes.
            dyo.getDataEntityState().setBizChanged(orgDataProp.getOrdinal(), false);
            dyo.getDataEntityState().setBizChanged(taxperiodDataProp.getOrdinal(), false);
        }
        super.beforeClosed(e);
    }

    public Date getLastMonth() {
        try {
            // 获取当前日期
            LocalDate today = LocalDate.now();
            // 减去一个月
            LocalDate lastMonth = today.minusMonths(1);
            // 格式化日期
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMM");
            // Formatting to yyyyMM and parsing back drops the day, giving the first day of the
            // previous month at midnight in the JVM's default time zone. In January the year rolls
            // back, so the result is the first of December of the prior year.
            String formattedDate = lastMonth.format(formatter);
            // 转成date类型
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
            return sdf.parse(formattedDate);
        } catch (ParseException ex) {
            throw new KDBizException(ex.toString());
        }
    }


    // 设置初始税务组织
    public void setTaxcOrg() {
        Long orgId = RequestContext.get().getOrgId(); // 获取当前组织id
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        Boolean fistax = org.getBoolean("fistax"); // 当前组织是否是税务组织
        if (fistax) {
            getModel().setValue("org", org);
        } else {
            // 查找有权限的税务组织
            HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            // The first fistax organization in the order returned by the permission service is
            // used. With none, org stays empty, and the name F7 then adds no filter because org is
            // null.
            if(hasPermOrgs.size()>0){
                for (Long hasPermOrgId : hasPermOrgs) {
                    DynamicObject hasPermOrg = BusinessDataServiceHelper.loadSingle(hasPermOrgId, "bos_org");
                    if(hasPermOrg.getBoolean("fistax")){
                        // 设置为第一个税务组织
                        getModel().setValue("org", hasPermOrg);
                        break;
                    }
                }
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        if (StringUtil.equals(key, "project")) {
            // 过滤综合所得项目
            QFilter qFilter = new QFilter("bizdef.name", "=",
                    ResManager.loadKDString("综合所得项目", "UserIncomePlugin_1", "taxc-tdm-formplugin"));
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if (StringUtil.equals(key, "name")) {
            // 姓名信息
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            Date taxperiod = (Date) getModel().getValue("taxperiod");
            // Without both org and taxperiod, this branch adds no filter to the name list.
            if (Objects.nonNull(org) && Objects.nonNull(taxperiod)) {
                //1.获取数据做筛选
                List<Long> filterLists = new ArrayList<>();
                QFilter qFilter = new QFilter("org", "=", org.getPkValue());
                // Records with updatedate after the tax period are excluded; UserBaseTask copies
                // that date from the source record's createtime.
                qFilter.and(new QFilter("updatedate", "<=", taxperiod));
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tdm_userbaseinfo",
                        "id,name,cardno,updatedate",qFilter.toArray());
                // filterLists holds at most one id per name and card number pair, since every
                // addition is first checked with onlyName. Example: A and B share both values and
                // B's updatedate is later, so B replaces A. A third record with the same date as B
                // does not replace it, because after() is strict.
                for(DynamicObject dynamicObject : dynamicObjects){
                    //2.数量大于0，进入名字、证件号唯一校验
                    if(filterLists.size() > 0){
                        // onlyName reloads every kept record by id for each candidate, so the
                        // number of loads grows with the square of the result size.
                        DynamicObject sameUser = onlyName(filterLists, dynamicObject);
                        if(Objects.nonNull(sameUser)){
                            // 筛选中存在相同
                            // 认定修改日期在后的是相对新的数据
                            if(dynamicObject.getDate("updatedate").after(sameUser.getDate("updatedate"))){
                                // The id is boxed so that remove takes the element by value rather
                                // than by index.
                                filterLists.remove(Long.valueOf(sameUser.getLong("id")));
                                filterLists.add(dynamicObject.getLong("id"));
                            }
                        }else{
                            // 直接存入
                            filterLists.add(dynamicObject.getLong("id"));
                        }
                    }else{
                        // 数量为0，则直接存入
                        filterLists.add(dynamicObject.getLong("id"));
                    }
                }
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", filterLists));
            }
        }

    }

    /**
     * 根据名字、证件号查找已筛选的相同数据
     * @param lists 筛选数据集合
     * @param dynamicObject 当前数据
     * @return 名字和证件号相同的数据，不存在则为null
     */
    private DynamicObject onlyName(List<Long> lists, DynamicObject dynamicObject) {
        final AtomicReference<DynamicObject> resultDynamicObject = new AtomicReference<>();
        if(lists.size() > 0 ){
            // Each kept id is compared on name and card number with StringUtils.equals, which
            // treats two nulls as equal. If several matched, the last would win, but the rule kept
            // in beforeF7Select allows at most one.
            lists.forEach(e -> {
                DynamicObject userbaseinfo = BusinessDataServiceHelper.loadSingle(e, "tdm_userbaseinfo");
                if(StringUtils.equals(userbaseinfo.getString("name"), dynamicObject.getString("name")) &&
                        StringUtils.equals(userbaseinfo.getString("cardno"), dynamicObject.getString("cardno"))){
                    resultDynamicObject.set(userbaseinfo);
                }
            });
        }
        return Objects.nonNull(resultDynamicObject) ?  resultDynamicObject.get() : null;
    }

    private void changeName(String fieldKey, String value) {
        // The cast requires the field's control to be a TextEdit. Besides the on-screen caption,
        // the display name on the model's property metadata is also set, when that property
        // exists.
        TextEdit textField = ((TextEdit) this.getView().getControl(fieldKey));
        textField.setCaption(new LocaleString(value));
        Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
        IDataEntityProperty property = allFields.get(fieldKey);
        if (property != null) {
            property.getDisplayName().setLocaleValue(value);
        }
    }
}
