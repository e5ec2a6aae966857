/*
 * Checks each house source-info record before it is saved and then pushes its key fields onto the
 * rental records linked to it. Checks run in a fixed order, and the first one that fails skips the
 * rest for that record. First the record needs an org that passes the tax-main check, which is
 * cached per org for five minutes. Then come the apanage rule, which the byFront flag can waive,
 * the tax-period fields, the date order and the tax-authority location level for cross-region
 * filing. A record that passes every check has its matching tdm_house_rental_info rows loaded,
 * changed and saved from inside validation.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo.constant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bd.admindivision.AdminDivisionDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tdm.common.util.StringUtil;

public class SourceInfoFiledValidator extends AbstractValidator {

    private static final String NAME = "name";
    private static final String ID = "id";
    private static final String APANAGE = "basedatafield";
    private static final String FCS_BY_PRICE = "fcsbyprice";
    private static final String ACQUIRE_DATE = "acquiredate";
    private static final String HOUSE_RENTAL_INFO_ENTITY_NAME = "tdm_house_rental_info";
    private static final String DATA_FLAG = "dataflag";
    private static final String BY_FRONT = "byFront";
    private static final String FCS_BASIC_INFO = "fcsbasicinfo";

    private static final String ORG = "org";
    private static final String FCS_APANAGE = "fcsapanage";
    private static final String BUILDING_NAME = "buildingname";
    private static final String TAX_AUTHORITY = "taxauthority";
    private static final String BUILDING_USAGE = "buildingusage";
    private static final String LOCATION = "location";
    private static final String DETAIL_ADDR = "detailaddr";
    private static final String TRANSREGIONAL = "transregional";
    /**
     * Comma-separated list of the rental fields to load; it holds the same eight targets that
     * updateFcsHireInfo writes, so every field it sets is loaded.
     */
    private static final String SELECTED_FIELDS = ORG + "," + FCS_APANAGE + "," + BUILDING_NAME + "," + TAX_AUTHORITY + ","
            + BUILDING_USAGE + "," + LOCATION + "," + DETAIL_ADDR + "," + TRANSREGIONAL;

    /**
     * Maps each required field key to its localized label, and checkIsNull uses the key to pick
     * the rule. Because it is a HashMap, the order of the error messages is not fixed.
     */
    private static final Map<String, String> items = new HashMap<>();

    static {
        items.put("endmonth", ResManager.loadKDString("终了前月份数", "FcsSourceInfoSaveOp_0", "taxc-tdm-formplugin"));
        items.put("taxpaylimit", ResManager.loadKDString("纳税期限", "FcsSourceInfoSaveOp_1", "taxc-tdm-formplugin"));
        items.put("taxtimepoint", ResManager.loadKDString("纳税时点", "FcsSourceInfoSaveOp_2", "taxc-tdm-formplugin"));
    }

    @Override
    public void validate() {
        // The cache is shared across validation runs. For org id 100 the key is "number_100", and
        // the result is kept for 5 * 60 = 300 seconds.
        IAppCache appCache = AppCache.get("tdm");
        for(ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject currentObj = dataEntity.getDataEntity();
            DynamicObject org = currentObj.getDynamicObject(ORG);
            if(org == null){
                continue;
            }
            Long orgId = org.getLong(ID);
            String numberKey = "number_" + orgId;
            // A null value means the entry is missing or has expired, so the service is queried
            // and the new result is cached, including a false result.
            Boolean isSuccess = appCache.get(numberKey, Boolean.class);
            if (isSuccess == null) {
                isSuccess = TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong(ID)).isSuccess();
                appCache.put(numberKey, isSuccess, 5 * 60);
            }
            if (org != null && !isSuccess) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。","FcsSourceInfoSaveOp_3","taxc-tdm-formplugin"));
                continue;
            }

            DynamicObject apanageObj = currentObj.getDynamicObject(APANAGE);
            // A dataflag of byFront waives the apanage requirement. Such a record still reaches
            // the check below with apanageObj null.
            if(null == apanageObj && !BY_FRONT.equals(currentObj.getString(DATA_FLAG))){
                //房产来源信息属地管理必录校验
                this.addErrorMessage(dataEntity, getErrorInfo(getFcsApanageCn()));
                continue;
            }
            //清空数据标识
            currentObj.set(DATA_FLAG, null);

            // The period fields are required when there is no apanage or the apanage has
            // fcsbyprice set. Every missing label is reported together before the record is
            // skipped.
            if(null == apanageObj || apanageObj.getBoolean(FCS_BY_PRICE)){
                //终了前月份数、纳税期限、纳税时点必录校验
                List<String> errors = new ArrayList<>(items.size());
                for (Map.Entry<String, String> item : items.entrySet()) {
                    if(checkIsNull(item, currentObj)){
                        errors.add(getErrorInfo(item.getValue()));
                    }
                }
                if(errors.size() != 0){
                    errors.stream().forEach(s -> this.addErrorMessage(dataEntity, s));
                    continue;
                }
            }

            //纳税义务终止时间不得早于房产取得时间
            Date acquiredate = currentObj.getDate(ACQUIRE_DATE);
            Date changedate = currentObj.getDate("changedate");
            // compareTo > 0 means the acquire date is later than the change date. Equal dates
            // pass, and the check is skipped if either date is empty.
            if (changedate != null && acquiredate != null && acquiredate.compareTo(changedate) > 0) {
                this.addFatalErrorMessage(dataEntity,ResManager.loadKDString("纳税义务终止时间不得早于房产取得时间。","FcsSourceInfoSaveOp_8","taxc-tdm-formplugin"));
                continue;
            }

            //跨区域申报时，主管税务机关所在地须维护到级别2以下的明细地址
            String transregional = currentObj.getString(TRANSREGIONAL);
            DynamicObject taxauthority = currentObj.getDynamicObject(TAX_AUTHORITY);
            // The transregional value is compared as the string "true", so a null or any other
            // value skips the level check.
            if (taxauthority!=null&&"true".equals(transregional)) {
                Long locationId = taxauthority.getLong("taxorganaddress");
                TaxResult<DynamicObject[]> taxResult = AdminDivisionDataServiceHelper.getByIds(Collections.singletonList(locationId));
                // If the lookup fails or returns no rows, no error is raised and the record
                // continues to the sync step.
                if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                    DynamicObject division = taxResult.getData()[0];
                    // A null division counts as level 0. Levels 0, 1 and 2 are rejected, and only
                    // level 3 or deeper passes.
                    int level = division != null ? division.getInt("level") : 0;
                    if (level <= 2) {
                        this.addFatalErrorMessage(dataEntity,ResManager.loadKDString("“跨区域申报”为“是”，需维护所属主管税务机关的“税务机关所在地”为“省、市、区”的明细地址（路径：基础服务云>基础资料>税务数据>税务机关）。","FcsSourceInfoSaveOp_10","taxc-tdm-formplugin"));
                        continue;

                    }
                }


            }


            //数据同步
            Object id = currentObj.get(ID);
            // Rental records are linked to this house record through fcsbasicinfo holding this
            // record's id.
            QFilter filter = new QFilter(FCS_BASIC_INFO, "=", id);
            DynamicObject[] rentalRecords = BusinessDataServiceHelper.load(HOUSE_RENTAL_INFO_ENTITY_NAME, SELECTED_FIELDS, new QFilter[]{filter});
            if(null != rentalRecords && rentalRecords.length != 0){
                updateFcsHireInfo(rentalRecords, currentObj);
            }

        }
    }

    /**
     * Puts a field label into the localized "please fill in" template.
     */
    private String getErrorInfo(String value){
        return String.format(ResManager.loadKDString("请填写： \"%s\"。","FcsSourceInfoSaveOp_4","taxc-tdm-formplugin"), value);
    }

    /**
     * 判断必录项是否未填写
     * @param item
     * @param currentObj
     * @return true=必录校验不通过
     */
    private boolean checkIsNull(Map.Entry<String, String> item, DynamicObject currentObj){
        // endmonth is required only when taxtimepoint is "yearbefore". taxpaylimit and
        // taxtimepoint are always required when checked, and any other key counts as filled.
        if(item.getKey().equals(ACQUIRE_DATE)){
            //房产取得时间

            return null == currentObj.get(item.getKey());
        }else if(item.getKey().equals("endmonth")){
            //终了前月份数
            return "yearbefore".equals(currentObj.getString("taxtimepoint")) &&
                    StringUtil.isBlank(currentObj.getString("endmonth"));
        }else if(item.getKey().equals("taxpaylimit")){
            //纳税期限
            return StringUtil.isBlank(currentObj.getString("taxpaylimit"));
        }else if(item.getKey().equals("taxtimepoint")){
            //纳税时点
            return StringUtil.isBlank(currentObj.getString("taxtimepoint"));
        }
        return false;
    }

    /**
     * 房产属地管理字段名称
     * @return
     */
    private String getFcsApanageCn(){
        return ResManager.loadKDString("房产属地管理","FcsSourceInfoSaveOp_5","taxc-tdm-formplugin");
    }

    /**
     * 将房产基础信息的字段同步到关联的出租信息并保存
     * @param rentalRecords
     * @param houseInfo
     */
    private void updateFcsHireInfo(DynamicObject[] rentalRecords, DynamicObject houseInfo){

        // Field names differ only at the source: basedatafield is copied to fcsapanage and name to
        // buildingname. The other six fields keep their names.
        for (DynamicObject object : rentalRecords) {
            object.set(ORG, houseInfo.get(ORG));
            object.set(FCS_APANAGE, houseInfo.get(APANAGE));
            object.set(BUILDING_NAME, houseInfo.get(NAME));
            object.set(TAX_AUTHORITY, houseInfo.get(TAX_AUTHORITY));
            object.set(BUILDING_USAGE, houseInfo.get(BUILDING_USAGE));
            object.set(LOCATION, houseInfo.get(LOCATION));
            object.set(DETAIL_ADDR, houseInfo.get(DETAIL_ADDR));
            object.set(TRANSREGIONAL, houseInfo.get(TRANSREGIONAL));
        }
        // All linked rental records are saved in one call after the loop.
        SaveServiceHelper.save(rentalRecords);
    }
}
