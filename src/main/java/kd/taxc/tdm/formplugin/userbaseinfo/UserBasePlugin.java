/*
 * Form logic for a person's base record. When a new record opens, it sets the org and the
 * nationality. Field edits then trigger checks: ID numbers are validated through BaseCheckUtils,
 * and card type "1" numbers also fill in sex and birthday. Other edits check that date pairs are
 * in order, map the country to the inner/outer resident flag and set specialgrouptype. The country
 * F7 is narrowed for card types 3 and 5. Before an add-new form closes, the org and country fields
 * lose their changed flag, so the defaults alone do not count as edits.
 */
package kd.taxc.tdm.formplugin.userbaseinfo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FieldTip;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.fieldtip.DeleteRule;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.utils.BaseCheckUtils;

public class UserBasePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(UserBasePlugin.class);
    /**
     * Accepts 15 digits, or 17 digits followed by a digit or X/x. Only the shape is checked here,
     * not the check character.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^\\d{15}$|^\\d{17}[0-9Xx]$");
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit country = this.getControl("country");
        country.addBeforeF7SelectListener(this);
        super.registerListener(e);
    }
    @Override
    public void afterBindData(EventObject e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Defaults apply only in add-new mode, so opening an existing record keeps its stored org
        // and country.
        if(OperationStatus.ADDNEW == status){
            String cardtype = (String) this.getModel().getValue("cardtype");
            this.setTaxOrg();
            // 设置默认国籍
            this.setNatioNality(cardtype);
        }
        super.afterBindData(e);
    }

    // 身份证提取出生日期
    public static String extractBirthday(String idCard) {
        // Returns the birth date as "yyyy-MM-dd", or null for blank, malformed or impossible
        // input. For example, a 15-digit number whose digits 7–12 are 900307 becomes "19900307"
        // and then "1990-03-07".
        String dateStr = null;

        // 基本校验
        if (idCard == null || idCard.trim().isEmpty()) {
            return null;
        }
        idCard = idCard.trim();
        if (!ID_PATTERN.matcher(idCard).matches()) {
            return null;
        }
        String birthdayStr = null;
        try {
            // 提取日期部分
            if (idCard.length() == 15) {
                // 15位："19" + YYMMDD
                birthdayStr = "19" + idCard.substring(6, 12);
            } else if (idCard.length() == 18) {
                // 18位：YYYYMMDD
                birthdayStr = idCard.substring(6, 14);
            }
            // The STRICT resolver rejects impossible dates such as month 02 day 30 instead of
            // adjusting them. The parse exception is caught below.
            DateTimeFormatter fmt =  DateTimeFormatter.BASIC_ISO_DATE.withResolverStyle(ResolverStyle.STRICT);
            if (birthdayStr != null) {
                LocalDate date = LocalDate.parse(birthdayStr, fmt);  // 解析为日期，自动校验有效性
                dateStr = date.format(DateTimeFormatter.ISO_LOCAL_DATE);
            }
        } catch (IndexOutOfBoundsException | DateTimeParseException  e) {
            // The error is only logged and null is returned, so callers skip the birthday.
            logger.error(e.toString());
        }

        return dateStr;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String keyName = e.getProperty().getName();
        // Read before the switch for the cardno check. The "cardtype" case replaces it with the
        // new value, because the model may not be consulted for it.
        String cardtype = (String) this.getModel().getValue("cardtype");
        switch (keyName){
            case "cardno": {// 身份证校验
                // Only the first change-set row is read.
                String idNmber = (String) e.getChangeSet()[0].getNewValue();
                if(StringUtil.isNotEmpty(idNmber)){
                    String result = BaseCheckUtils.idNumberCheck(cardtype, idNmber);
                    FieldTip fieldTip = new FieldTip();
                    fieldTip.setLevel(FieldTip.FieldTipsLevel.Info);
                    fieldTip.setFieldKey(keyName);
                    DeleteRule deleteRule = new DeleteRule();
                    deleteRule.setAction("isChange");
                    deleteRule.setFields(Collections.singletonList(keyName));
                    fieldTip.setDeleteRule(deleteRule);
                    // Any result other than "success" is shown as an info tip on cardno, and the
                    // value stays in the field.
                    if (!StringUtil.equals("success", result)) {
                        fieldTip.setTip(result);
                        this.getView().showFieldTip(fieldTip);
                    }else {
                        // 根据身份证中的信息设置性别
                        if(StringUtil.equals("1", cardtype)){
                            // Sex and birthday are derived only for card type "1", and only after
                            // the number passed idNumberCheck.
                            this.setGender(idNmber);
                            try{
                                String birthstr = extractBirthday(idNmber);
                                if(StringUtil.isNotEmpty(birthstr)) {
                                    // The ISO string from extractBirthday matches this pattern,
                                    // and the result is midnight local time of that day. A
                                    // ParseException would surface as a KDBizException.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                                    Date birthDate = sdf.parse(birthstr);
                                    this.getModel().setValue("birthday", birthDate);
                                }
                            }catch (ParseException ex) {
                                throw new KDBizException(ex.toString());
                            }
                        }
                    }
                }
                break;
            }

            case "cardtype":// 根据证件类型带出国籍
                // The new card type comes from the change set and drives the default nationality.
                cardtype = (String) e.getChangeSet()[0].getNewValue();
                this.setNatioNality(cardtype);
                break;

            case "takeeffectdate":
            case "loseefficacydate": {
                String checktips = ResManager.loadKDString("证件失效日期不得早于证件生效日期。","UserBasePlugin_0","taxc-tdm-formplugin");
                // Both fields of each pair share one check. keyName decides which of the two is
                // cleared if the order is wrong.
                this.timeChexk(keyName, checktips);
                break;
            }
            case "employdate":
            case "terminationdate": {
                String checktips = ResManager.loadKDString("离职日期不得早于任职受雇从业日期。","UserBasePlugin_1","taxc-tdm-formplugin");
                this.timeChexk(keyName, checktips);
                break;
            }
            case "othercardtype":// 选择类型时清空证件号码
                // Changing the other card type empties its number, so a number checked under the
                // old type does not remain.
                this.getModel().setValue("othercardno", null);
                break;
            case "othercardno": {
                String othercardtype = (String) this.getModel().getValue("othercardtype");
                String ohtercardnumber = (String) e.getChangeSet()[0].getNewValue();
                if(StringUtil.isNotEmpty(ohtercardnumber) &&  StringUtil.isNotEmpty(othercardtype)){
                    FieldTip fieldTip = new FieldTip();
                    fieldTip.setLevel(FieldTip.FieldTipsLevel.Info);
                    fieldTip.setFieldKey(keyName);
                    DeleteRule deleteRule = new DeleteRule();
                    deleteRule.setAction("isChange");
                    deleteRule.setFields(Collections.singletonList(keyName));
                    fieldTip.setDeleteRule(deleteRule);
                    // Only types "3", "4" and "7" are validated. For other types result stays
                    // null, and the non-empty test below shows no tip.
                    String result = null;
                    if(StringUtil.equals("3", othercardtype)){
                        result = BaseCheckUtils.idNumberCheck("3", ohtercardnumber);
                    }else if(StringUtil.equals("4", othercardtype)){
                        result = BaseCheckUtils.idNumberCheck("4", ohtercardnumber);
                    }else if(StringUtil.equals("7", othercardtype)){
                        result = BaseCheckUtils.idNumberCheck("7", ohtercardnumber);
                    }
                    if (!StringUtil.equals("success", result)
                            && StringUtil.isNotEmpty(result)) {
                        fieldTip.setTip(result);
                        this.getView().showFieldTip(fieldTip);
                    }
                }
                break;
            }
            case "country": { // 有国籍带出是否居民
                // Clearing the country gives a null value here and leaves innerouter as it was.
                DynamicObject nationality = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (Objects.nonNull(nationality)) {
                    String name = nationality.getString("name");
                    // The name must equal the localized "中国" exactly. Any other name, including
                    // "中国台湾", yields "outer".
                    if (StringUtil.equals(
                            ResManager.loadKDString("中国", "UserBasePlugin_2", "taxc-tdm-formplugin"),
                            name)) {
                        this.getModel().setValue("innerouter", "inner");
                    } else {
                        this.getModel().setValue("innerouter", "outer");
                    }
                }
                break;
            }
            case "isspecialgroup": {
                // 特殊群体标识为是且人员类型包含 a 时，特殊群体类型默认为 0
                Boolean isspecialgroup = (Boolean) e.getChangeSet()[0].getNewValue();
                MulComboEdit mulComboEdit = this.getControl("specialcase");
                mulComboEdit.getProperty();
                String valueStr = (String) this.getModel().getValue("specialcase");
                // contains is a substring test on the stored multi-select string, so any selected
                // value containing "a" matches. The group type is set only when the flag turns
                // true.
                if (StringUtil.isNotEmpty(valueStr) && valueStr.contains("a") && isspecialgroup) {
                    getModel().setValue("specialgrouptype", "0");
                }
                break;
            }
            default:
                break;
        }
        super.propertyChanged(e);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(OperationStatus.ADDNEW == status){
            // In add-new mode, the org_id and country_id properties lose their bizChanged flag.
            // The values filled in by setTaxOrg and setNatioNality are then not treated as user
            // changes when the form closes.
            DynamicObject dyo = this.getModel().getDataEntity();
            DynamicProperty orgDataProp = dyo.getDynamicObjectType().getProperty("org_id");
            DynamicProperty countryDataProp = dyo.getDynamicObjectType().getProperty("country_id");
            dyo.getDataEntityState().setBizChanged(orgDataProp.getOrdinal(), false);
            dyo.getDataEntityState().setBizChanged(countryDataProp.getOrdinal(), false);
        }
        super.beforeClosed(e);
    }

    // 身份证识别中的性别
    private void setGender(String idNmber){
        // Guards charAt below. The method is reached only after the number passed idNumberCheck
        // for card type "1".
        if(idNmber.length() > 2){
            // new BigDecimal(char) takes the character's code, not its digit. Digit codes have the
            // same parity as the digits, e.g. '7' is 55, which is odd, so sex becomes "1".
            // The sex digit is the last one of a 15-digit number and the second-to-last of an 18-digit one.
            char sexDigit = idNmber.charAt(idNmber.length() - (idNmber.length() == 15 ? 1 : 2));
            BigDecimal number = new BigDecimal(sexDigit);
            BigInteger bigInteger = number.toBigInteger();
            if (bigInteger.testBit(0)) {
                this.getModel().setValue("sex", "1");
            } else {
                this.getModel().setValue("sex", "0");
            }
        }
    }

    // 设置默认组织：当前组织为纳税主体则取当前组织，否则取第一个有权限的纳税主体组织
    public void setTaxOrg(){
        // Uses the current request org when it is flagged fistax. Otherwise it walks the user's
        // permitted orgs in list order.
        Long orgId = RequestContext.get().getOrgId();
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        Boolean fistax = org.getBoolean("fistax");
        if(fistax){
            this.getModel().setValue("org",org);
        }else {
            // 获取当前用户所有权限组织对象
            HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            if (hasPermOrgs.size() > 0) {
                // Each org is loaded one at a time until the first fistax match. If none match,
                // org is left as it was.
                for (Long hasPermOrgId : hasPermOrgs) {
                    DynamicObject hasPermOrg = BusinessDataServiceHelper.loadSingle(hasPermOrgId, "bos_org");
                    if ( hasPermOrg.getBoolean("fistax")){
                        this.getModel().setValue("org",hasPermOrg);
                        break;
                    }
                }
            }
        }
    }

    private void setNatioNality(String cardtype){
        QFilter qFilter = null;
        DynamicObject dynamicObject = null;
        // Card types "1"/"2" look up the country named "中国", and "4"/"6" look up "中国台湾". Only the
        // id is loaded, from cache. If no country matches, the field is left unchanged.
        switch (cardtype) {
            case "1":
            case "2":
                qFilter = new QFilter("name", "=",
                        ResManager.loadKDString("中国", "UserBasePlugin_2", "taxc-tdm-formplugin"));
                dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_country", "id", qFilter.toArray());
                if(Objects.nonNull(dynamicObject)) {
                    this.getModel().setValue("country", dynamicObject);
                }
                break;
            case "4":
            case "6":
                qFilter = new QFilter("name", "=",
                        ResManager.loadKDString("中国台湾", "UserBasePlugin_3", "taxc-tdm-formplugin"));
                dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_country", "id", qFilter.toArray());
                if(Objects.nonNull(dynamicObject)){
                    this.getModel().setValue("country", dynamicObject);
                }
                break;
            default:// 其他证件类型不设置默认国籍
                break;
        }
    }

    // 时间校验
    private void timeChexk(String keyName, String tip){
        Date startdate = null;
        Date enddate = null;
        // Picks the date pair that matches the edited field. Any other key leaves both dates null,
        // and nothing is checked.
        if(StringUtil.equalsAny(keyName, new String[]{"loseefficacydate", "takeeffectdate"})){
          startdate = (Date) this.getModel().getValue("takeeffectdate");
          enddate = (Date) this.getModel().getValue("loseefficacydate");
        }else if(StringUtil.equalsAny(keyName, new String[]{"employdate", "terminationdate"})){
          startdate = (Date) this.getModel().getValue("employdate");
          enddate = (Date) this.getModel().getValue("terminationdate");
        }
        // When either date is empty there is nothing to compare.
        if(!Objects.isNull(startdate) && !Objects.isNull(enddate)){
          // Equal dates pass. A start strictly after the end shows the tip and clears the field
          // just edited. For example, setting loseefficacydate earlier than takeeffectdate clears
          // loseefficacydate.
          if (startdate.getTime() > enddate.getTime()) {
            this.getView().showTipNotification(tip);
            this.getModel().setValue(keyName, null);
          }
          return;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String cardtype = (String) this.getModel().getValue("cardtype");
        // With no card type selected, or any type other than "3" or "5", the country list is not
        // filtered. Those two types limit it to country numbers 003 and 004.
        if(cardtype != null){
            if(Arrays.asList("3","5").contains(cardtype)){
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("number","in",Arrays.asList("003","004")));
            }
        }
    }
}
