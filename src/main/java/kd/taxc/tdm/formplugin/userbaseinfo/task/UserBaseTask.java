/*
 * A scheduled task that copies every tdm_special_group record having a billno into
 * tdm_userbaseinfo, one record at a time. execute loads only id and billno. migrateData reloads
 * the full source record and finds the target whose number equals the billno, or creates a new
 * one. generateDynamicObject maps the fields and saves. A second run overwrites the matched
 * targets instead of creating more, and the ID-card helpers derive sex and birthday from the
 * source idnumber.
 */
package kd.taxc.tdm.formplugin.userbaseinfo.task;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tdm.common.util.StringUtil;

public class UserBaseTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(UserBaseTask.class);

    /**
     * Accepts exactly 15 digits, or 17 digits followed by a digit or X/x; anything else makes
     * extractBirthday return null before any substring is taken.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^\\d{15}$|^\\d{17}[0-9Xx]$");


    public static String extractBirthday(String idCard) {
        String dateStr = null;
        if(idCard == null || idCard.trim().isEmpty()) {
            return null;
        }
        idCard = idCard.trim();
        if (!ID_PATTERN.matcher(idCard).matches()) {
            return null;
        }
        String birthdayStr = null;
        try {
            // A 15-digit number holds a two-digit year at indexes 6 to 11, so "19" is prefixed:
            // digits 800101 there give 19800101 and finally 1980-01-01. An 18-digit number carries
            // the full yyyyMMdd at indexes 6 to 13.
            if (idCard.length() == 15) {
                birthdayStr = "19" + idCard.substring(6, 12);
            }
            else if (idCard.length() == 18) {
                birthdayStr = idCard.substring(6, 14);
            }
            // STRICT resolving rejects impossible dates such as a 31st of February instead of
            // adjusting them; the exception is logged and null is returned, so the caller leaves
            // birthday unset.
            DateTimeFormatter formatter = DateTimeFormatter.BASIC_ISO_DATE.withResolverStyle(ResolverStyle.STRICT);
            if(birthdayStr != null) {
                LocalDate date = LocalDate.parse(birthdayStr, formatter);
                // The yyyy-MM-dd output is the pattern generateDynamicObject parses back into a
                // Date.
                dateStr = date.format(DateTimeFormatter.ISO_LOCAL_DATE);
            }
        }
        catch (IndexOutOfBoundsException | DateTimeParseException e) {
            logger.error(e.toString());
        }
        return dateStr;
    }

    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        QFilter qFilter = new QFilter("billno", "is not null", true);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tdm_special_group",
                "id,billno",qFilter.toArray());
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Each source record is migrated and saved on its own. A KDBizException from the
            // birthday parse propagates out of this loop and ends the run for the remaining
            // records.
            migrateData(dynamicObject);
        }
    }

    private void migrateData(DynamicObject dynamicObject) {
            // The records from execute hold only id and billno, so the full source object is
            // reloaded before its other fields are read.
            dynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), dynamicObject.getDataEntityType().getName());
            QFilter qFilter = new QFilter("number","=",dynamicObject.getString("billno"));
            // The match key is a target number equal to the source billno. An existing target is
            // first found by id, then reloaded in full so every field can be overwritten.
            Boolean isexit = QueryServiceHelper.exists("tdm_userbaseinfo",qFilter.toArray());
            DynamicObject userbaseinfo = null;
            if(isexit){
                // 已存在表格中
                DynamicObject existing = BusinessDataServiceHelper.loadSingle("tdm_userbaseinfo",
                        "id",qFilter.toArray());
                if(Objects.nonNull(existing)){
                    userbaseinfo = BusinessDataServiceHelper.loadSingle(existing.getPkValue(), existing.getDynamicObjectType().getName());
                }
            }else{
                // 不存在，则新增
                userbaseinfo = BusinessDataServiceHelper.newDynamicObject("tdm_userbaseinfo");
            }
            // If the existence check passed but the id lookup returned nothing, userbaseinfo stays
            // null and the record is skipped without saving.
            if(Objects.nonNull(dynamicObject) && Objects.nonNull(userbaseinfo)){
                logger.info("special_group_start_move:" + dynamicObject.getString("billno"));
                generateDynamicObject(dynamicObject, userbaseinfo);
            }
    }

    private void generateDynamicObject(DynamicObject dynamicObject, DynamicObject userbaseinfo) {
        userbaseinfo.set("number", StringUtil.isNotEmpty(dynamicObject.getString("billno"))? dynamicObject.getString("billno") : "");
        userbaseinfo.set("name", dynamicObject.getString("staffname")); // 姓名
        userbaseinfo.set("org", dynamicObject.getDynamicObject("org")); //组织
        userbaseinfo.set("workno", dynamicObject.getString("staffnumber")); // 工号
        userbaseinfo.set("isspecialgroup", Boolean.TRUE); // 是否特殊人群
        // Only type "0" goes on to write specialcase and the certificate fields. For other types
        // these are not touched, so an existing target keeps its earlier values.
        userbaseinfo.set("specialgrouptype", dynamicObject.getString("type")); // 特殊人群
        // 残疾人
        if(StringUtil.equals("0", dynamicObject.getString("type"))){
            userbaseinfo.set("specialcase", "1"); // 是否个人所得税扣除事项
            userbaseinfo.set("disablilitytype", "A"); // 残疾种类
            userbaseinfo.set("discardnumber",dynamicObject.getString("certcode")); // 残疾证号
            userbaseinfo.set("takeeffectdate",dynamicObject.getDate("certvalid")); //生效日期
            userbaseinfo.set("loseefficacydate",dynamicObject.getDate("certinvalid")); //失效日期
        }

        userbaseinfo.set("cardtype","1"); // 证件类型
        userbaseinfo.set("cardno",dynamicObject.getString("idnumber")); //证件号

        // With an empty idnumber, sex is not written and an existing target keeps its previous
        // value.
        if(StringUtil.isNotEmpty(dynamicObject.getString("idnumber"))){
            userbaseinfo.set("sex", getGender(dynamicObject.getString("idnumber"))); // 性别
        }

        QFilter qFilter = new QFilter("name","=",ResManager.loadKDString("中国","UserBaseTask_0","taxc-tdm-formplugin"));
        // The country is found by the localized name behind resource key UserBaseTask_0, loading
        // only its id from cache.
        DynamicObject country = BusinessDataServiceHelper.loadSingleFromCache("bd_country","id",qFilter.toArray());
        userbaseinfo.set("country", country); // 国籍

        try {
            // The length check lets only values longer than 14 characters reach extractBirthday's
            // pattern test; when that yields null, birthday is left unchanged.
            if(StringUtil.isNotEmpty(dynamicObject.getString("idnumber")) && dynamicObject.getString("idnumber").length() > 14) { //是否合法身份证
                String birthstr = extractBirthday(dynamicObject.getString("idnumber"));
                if(StringUtil.isNotEmpty(birthstr)){
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date birthDate = sdf.parse(birthstr);
                    userbaseinfo.set("birthday", birthDate); //出生日期
                }
            }
        } catch (ParseException e) {
            throw new KDBizException(e.toString());
        }

        userbaseinfo.set("innerouter","inner"); // 内外部标识
        userbaseinfo.set("employdate", dynamicObject.getDate("joindate")); // 任职起始日期
        userbaseinfo.set("employtype", "1"); //任职类型

        userbaseinfo.set("socialsecuritydate", dynamicObject.getDate("ssstartmonth")); //初始社保起算年月
        userbaseinfo.set("terminationdate", dynamicObject.getDate("leavedate")); //离职日期
        userbaseinfo.set("isresignsocialsecurity",dynamicObject.getString("payssonresignmonth")); //离职社保补缴标识

        // updatedate takes the source createtime. UserIncomePlugin's name selector keeps only
        // records whose updatedate is on or before the form's tax period.
        userbaseinfo.set("updatedate",dynamicObject.getDate("createtime")); //新增时间和修改时间
        SaveServiceHelper.save(new DynamicObject[]{userbaseinfo});
    }


    /**
     * The sex code comes from the parity of the second-to-last character (the last one of a
     * 15-digit number): odd gives "1", even gives "0". '3' widens to code point 51, which is odd, so the result is "1". Digit code
     * points keep the digit's parity. Input of two characters or fewer returns null.
     */
    private String getGender(String idNmber){
        String sex = null ;
        if(idNmber.length() > 2){
            char sexDigit = idNmber.charAt(idNmber.length() - (idNmber.length() == 15 ? 1 : 2));
            BigDecimal number = new BigDecimal(sexDigit);
            BigInteger bigInteger = number.toBigInteger();
            if(bigInteger.testBit(0)){
                sex = "1";
            }else{
                sex = "0";
            }
        }
        return sex;
    }
}
