/*
 * Screens each batch of imported person records before saving and drops any row that fails a
 * check, logging a failure against the row's start index. beforeSave walks the batch with an
 * iterator and runs its checks in a fixed order: tax organization, primary ID number, the other-ID
 * pair, birthplace, disability card, then two date ranges. The first failing check removes the row
 * and skips the rest, so each rejected row gets one message. validateTaxOrg and timeChexk supply
 * the organization and date-order checks. Results of validateTaxOrg are cached per organization
 * number for the length of one beforeSave call.
 */
package kd.taxc.tdm.formplugin.userbaseinfo.ImportPlugin;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.utils.BaseCheckUtils;

/**
 * 自然人导入插件
 */
public class UserBaseImportPlugin extends BatchImportPlugin {
    @Override
    public AbstractOperateWebApi getSaveWebApi() {
        // Delegates unchanged to the batch import base class.
        return super.getSaveWebApi();
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        if (!billdatas.isEmpty()) {
            // An explicit iterator is used because rows are removed during the walk; removing from
            // the list inside a for-each loop would throw ConcurrentModificationException.
            Iterator<ImportBillData> it = billdatas.iterator();
            // Caches validateTaxOrg results by organization number; a row without "org" puts a
            // null key, which HashMap accepts and checks once like any other value.
            Map<String,Boolean> taxOrgMap = new HashMap<>(16);
            while (it.hasNext()) {
                ImportBillData importBillData = it.next();
                // 行号
                int index = importBillData.getStartIndex();
                JSONObject jsonObject = importBillData.getData();
                //校验税务组织
                JSONObject taxorg = (JSONObject) jsonObject.get("org");
                // A missing "org" object gives a null number, which is passed on to validateTaxOrg
                // as is.
                String taxorgNumber = taxorg == null ? null : taxorg.getString("number");
                //同一次导入，相同的税务组织编码只校验一次权限
                if(!taxOrgMap.containsKey(taxorgNumber)){
                    taxOrgMap.put(taxorgNumber,validateTaxOrg(taxorgNumber));
                }
                // The cached entry always exists here because the step above fills it before this
                // lookup.
                if(!taxOrgMap.get(taxorgNumber)){
                    logger.log(index, ResManager.loadKDString("税务组织不可用，请修改。","UserBaseImportPlugin_0","taxc-tdm-formplugin",new Object[0])).fail();
                    // Removing the row from billdatas keeps it out of the save, and continue stops
                    // the later checks for it.
                    it.remove();
                    continue;
                }
                //校验证件号码
                String cardtype = jsonObject.getString("cardtype");
                String idNmber = jsonObject.getString("cardno");
                // An empty ID number skips this check; a non-empty one must come back exactly as
                // "success", otherwise the returned text itself becomes the log message.
                if(StringUtil.isNotEmpty(idNmber)){
                    String result = BaseCheckUtils.idNumberCheck(cardtype,idNmber);
                    if(!StringUtil.equals("success", result)){
                        logger.log(index, result).fail();
                        it.remove();
                        continue;
                    }
                }
                //校验其他证件号码
                String othercardtype = jsonObject.getString("othercardtype");
                String ohtercardnumber = jsonObject.getString("othercardno");
                // For these primary card type codes, both other-ID fields become mandatory; for
                // any other code they stay optional.
                if(StringUtil.equalsAny(cardtype,"5","6","8","9","10","11")){
                    if(StringUtil.isEmpty(othercardtype)){
                        logger.log(index, ResManager.loadKDString("其他证件类型不能为空。","UserBaseImportPlugin_1","taxc-tdm-formplugin",new Object[0])).fail();
                        it.remove();
                        continue;
                    }
                    if(StringUtil.isEmpty(ohtercardnumber)){
                        logger.log(index, ResManager.loadKDString("其他证件号码不能为空。","UserBaseImportPlugin_2","taxc-tdm-formplugin",new Object[0])).fail();
                        it.remove();
                        continue;
                    }
                }
                if(StringUtil.isNotEmpty(ohtercardnumber)){
                    String result = null;
                    // Only other-card types "3", "4" and "7" get a format check; for any other
                    // type result stays null.
                    if(StringUtil.equalsAny(othercardtype,"3","4","7")){
                        result = BaseCheckUtils.idNumberCheck(othercardtype,ohtercardnumber);
                    }
                    // A null or empty result passes, so a number of an unchecked type is accepted;
                    // a non-success text is placed in the localized message through the %1$s
                    // placeholder.
                    if(!StringUtil.equals("success", result) && StringUtil.isNotEmpty(result)){
                        logger.log(index, ResManager.loadKDString("其他证件号码:%1$s。","UserBaseImportPlugin_3","taxc-tdm-formplugin",new Object[]{result})).fail();
                        it.remove();
                        continue;
                    }
                }
                //校验出生地
                if(!StringUtil.equals("1",cardtype)){
                    Map<String,String> birthcountryMap = (Map<String, String>) jsonObject.get("birthplace");
                    if(Objects.isNull(birthcountryMap) || birthcountryMap.size()==0){
                        logger.log(index, ResManager.loadKDString("出生国家（地区）不能为空。","UserBaseImportPlugin_4","taxc-tdm-formplugin",new Object[0])).fail();
                        it.remove();
                        continue;
                    }
                }
                //校验残疾证
                String isexistsituation = jsonObject.getString("specialcase");
                // Only the value "1" triggers the disability checks, and then both type and number
                // must be present.
                if(StringUtil.isNotEmpty(isexistsituation) && StringUtil.equals("1",isexistsituation)){
                    String disabilitycardtype = jsonObject.getString("disablilitytype");
                    String disabilitynumber = jsonObject.getString("discardnumber");
                    if(StringUtil.isEmpty(disabilitycardtype)){
                        logger.log(index, ResManager.loadKDString("残疾证件类型不能为空。","UserBaseImportPlugin_5","taxc-tdm-formplugin",new Object[0])).fail();
                        it.remove();
                        continue;
                    }
                    if(StringUtil.isEmpty(disabilitynumber)){
                        logger.log(index, ResManager.loadKDString("残疾证号不能为空。","UserBaseImportPlugin_6","taxc-tdm-formplugin",new Object[0])).fail();
                        it.remove();
                        continue;
                    }
                }
                //校验证件生/失效日期
                String takeeffectdate = jsonObject.getString("takeeffectdate");
                String loseefficacydate = jsonObject.getString("loseefficacydate");
                // The order check runs only when both dates are present; if either is missing it
                // is skipped.
                if(StringUtil.isNotEmpty(takeeffectdate) && StringUtil.isNotEmpty(loseefficacydate)){
                    // An expiry one day before the effective date returns true and rejects the
                    // row; equal dates return false and pass.
                    Boolean isOutweigh = timeChexk(takeeffectdate,loseefficacydate);
                    if(isOutweigh){
                        logger.log(index, ResManager.loadKDString("“证件失效日期”输入错误，证件失效日期早于证件生效日期，请修改。","UserBaseImportPlugin_7","taxc-tdm-formplugin",new Object[0])).fail();
                        it.remove();
                        continue;
                    }
                }
                //校验入职、离职日期
                String workindate = jsonObject.getString("employdate");
                String resigndate = jsonObject.getString("terminationdate");
                if(StringUtil.isNotEmpty(workindate) && StringUtil.isNotEmpty(resigndate)){
                    Boolean isOutweigh = timeChexk(workindate,resigndate);
                    if(isOutweigh){
                        logger.log(index, ResManager.loadKDString("”离职日期”输入错误,离职日期早于任职受雇从业日期，请修改。","UserBaseImportPlugin_8","taxc-tdm-formplugin",new Object[0])).fail();
                        // No continue is needed, since this is the last check in the loop body.
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Returns TRUE only when a bos_org row with this number exists and has fistax set, and the
     * current user either has permission on all organizations or has that row's id among the
     * permitted ones; any other case returns FALSE.
     */
    private  Boolean validateTaxOrg(String orgNumber) {
        //第一步先查询系统是否有这个组织且为税务组织
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bos_org",
                "id,fistax",
                new QFilter[]{new QFilter("number","=",orgNumber)});
        if(org != null && org.getBoolean("fistax")){
            //第二步校验该组织是否有数据权限
            HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
            if(userHasPermOrgs.hasAllOrgPerm()){
                return Boolean.TRUE;
            }
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            if(hasPermOrgs.contains(org.getLong("id"))){
                return  Boolean.TRUE;
            }
            return  Boolean.FALSE;
        }else {
            return  Boolean.FALSE;
        }
    }

    /**
     * 开始日期晚于结束日期时返回 true
     */
    protected Boolean timeChexk(String start, String end) {
        Boolean isOutweigh = Boolean.FALSE;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // If either string fails to parse, the ParseException is wrapped in a KDBizException,
            // which propagates out of beforeSave instead of failing only the current row.
            Date startdate = sdf.parse(start);
            Date enddate = sdf.parse(end);
            // Strict greater-than, so two dates on the same day are not reported as out of order.
            if(startdate.getTime() >enddate.getTime()){
                isOutweigh = Boolean.TRUE;
            }
            return isOutweigh;
        } catch (ParseException e) {
            throw new KDBizException(String.valueOf(e));
        }
    }
}
