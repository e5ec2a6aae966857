/*
 * Despite the validator base class, it adds no error messages. For each entity that has a location
 * property, it turns the location into a numeric id and queries that admin division's full name.
 * When the name splits into at least three underscore-separated parts, it writes the first three
 * into the province, city and country fields of the entity being saved.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.StringUtil;

/**
 * 税源保存：根据所在地（行政区划）填充省、市、区；没有所在地字段的税源不处理
 */
public class SourceInfoSaveValidator extends AbstractValidator {
    private static final String LOCATION_ENTITY_NAME = "bd_admindivision";
    private static final String LOCATION = "location";
    private static final String PROVINCE = "province";
    private static final String CITY = "city";
    private static final String COUNTRY = "country";
    private static final String FULL_NAME = "fullname";
    private static final String REGEX = "_";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject currentObj = dataEntity.getDataEntity();
            if (!currentObj.containsProperty(LOCATION)) {
                continue;
            }
            Object location = currentObj.get(LOCATION);
            // The property may hold a referenced object, whose primary key is used, or a raw
            // value, which is turned into text; null stays null.
            String locationId = location instanceof DynamicObject ? String.valueOf(((DynamicObject) location).getPkValue())
                    : location == null ? null : String.valueOf(location);
            // Blank or non-digit ids are skipped because the id is parsed as a long for the query.
            if (StringUtil.isBlank(locationId) || !locationId.trim().matches("\\d+")) {
                continue;
            }
            DynamicObject addr = QueryServiceHelper.queryOne(LOCATION_ENTITY_NAME, FULL_NAME,
                    new QFilter("id", "=", Long.parseLong(locationId.trim())).toArray());
            String fullName = addr == null ? null : addr.getString(FULL_NAME);
            if (StringUtil.isBlank(fullName)) {
                continue;
            }
            // 全称如“省_市_区”，不足三级时省、市、区保持原值
            String[] splitName = fullName.split(REGEX);
            // Parts beyond the third are ignored: a name with four parts fills the three fields
            // from its first three.
            if (splitName.length >= 3) {
                currentObj.set(PROVINCE, splitName[0]);
                currentObj.set(CITY, splitName[1]);
                currentObj.set(COUNTRY, splitName[2]);
            }
        }
    }
}
