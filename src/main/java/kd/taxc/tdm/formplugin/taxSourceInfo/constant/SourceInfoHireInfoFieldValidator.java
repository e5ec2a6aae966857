/*
 * Validates rental source records: a record without a fcsapanage value gets an error and is
 * skipped. Otherwise its province, city and country fields are filled from the full name of the
 * administrative division stored in location.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

public class SourceInfoHireInfoFieldValidator extends AbstractValidator {
    private static final String LOCATION_ENTITY_NAME = "bd_admindivision";
    private static final String ID = "id";
    private static final String MONTH_NO = "monthnumber";
    private static final String START = "contractstart";
    private static final String END = "contractend";

    //房产属地管理
    private static final String FCS_APANAGE = "fcsapanage";
    private static final String FCS_BY_HIRE = "fcsbyhire";

    //所在地的省、市、区
    private static final String PROVINCE = "province";
    private static final String CITY = "city";
    private static final String COUNTRY = "country";
    private static final String FULL_NAME = "fullname";
    private static final String LOCATION = "location";

    private static final String REGEX = "_";

    @Override
    public void validate() {

        for(ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject currentObj = dataEntity.getDataEntity();
            DynamicObject apanageObj = currentObj.getDynamicObject(FCS_APANAGE);
            currentObj.getDynamicObjectCollection("tdm_house_rental_edit");
            currentObj.getBigDecimal("contractincome");

            //房产属地管理必录
            if(null == apanageObj){
                //房产来源信息属地管理必录校验
                this.addErrorMessage(dataEntity, getWrongErrorMsg());
                // Rejected records skip the address fill, so their province, city and country stay
                // as they were.
                continue;
            }
            //根据所在地填充省市区
            addAddr(currentObj);
        }
    }
    private void addAddr(DynamicObject currentObj){
        // location holds the division id as a string, which is parsed to a long for the
        // bd_admindivision query. An empty value skips the fill.
        String locationId = (String)currentObj.get(LOCATION);
        if(StringUtils.isNotEmpty(locationId)){
            DynamicObject addr = QueryServiceHelper.queryOne(LOCATION_ENTITY_NAME, FULL_NAME
                    , new QFilter(ID, "=", Long.parseLong(locationId)).toArray());

            // Index 0 is the only selected column, fullname.
            String fullName = addr != null ? (String) addr.get(0) : null;
            if(!StringUtil.isEmpty(fullName)) {

                // The full name is split on "_": for example "A_B_C" gives province A, city B and
                // country C. Any parts after the third are ignored.
                String[] splitName = fullName.split(REGEX);

                // With fewer than three parts, all three fields are left unchanged.
                if(splitName.length >= 3) {
                    currentObj.set(PROVINCE, splitName[0]);
                    currentObj.set(CITY, splitName[1]);
                    currentObj.set(COUNTRY, splitName[2]);
                }
            }
        }
    }

    private String getWrongErrorMsg(){
        return ResManager.loadKDString("该出租房产未在房产基础信息中进行房产属地管理划分", "FcsByHireSourceInfoSaveOp_0", "taxc-tdm-formplugin");
    }
}
