/*
 * Sets up the enable operation for land tax-source records. It asks for the address, region,
 * dimension, asset and entry fields to be loaded, then adds a custom validator followed by six
 * shared validators. For each record, the custom validator checks that the tax organization is
 * usable and, for cross-region records, that the tax authority's location is detailed enough. It
 * then fills province, city and country from the address's administrative-division full name. This
 * means the address conversion happens during validation and changes the record before the
 * operation continues.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bd.admindivision.AdminDivisionDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.opplugin.validator.SourceInfoDimensionSaveValidator;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tdm.business.depreciation.AssetDataSaveValidator;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoChangeValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoDateValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoHouseEntityValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoSaveValidator;

import org.apache.commons.lang3.StringUtils;

public class TdsSourceInfoEnableOp extends AbstractOperationServicePlugIn {
    /**
     * The bd_admindivision entity and the addr, province, city and country fields are used by
     * addAddr to turn an address id into region names.
     */
    private static final String LOCATION_ENTITY_NAME = "bd_admindivision";
    private static final String LOCATION = "addr";
    private static final String PROVINCE = "province";
    private static final String CITY = "city";
    private static final String COUNTRY = "country";
    private static final String REGEX = "_";
    private static final String TAX_AUTHORITY = "taxauthority";

    private static final String TRANSREGIONAL = "transregional";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields not listed here may not be loaded on the records, and the validators and addAddr
        // read them.
        super.onPreparePropertys(e);
        e.getFieldKeys().add(LOCATION);
        e.getFieldKeys().add(PROVINCE);
        e.getFieldKeys().add(CITY);
        e.getFieldKeys().add(COUNTRY);
        e.getFieldKeys().add("bizdimensionname");
        e.getFieldKeys().add("bizdimensiontype");
        e.getFieldKeys().add("bizdimensionid");
        e.getFieldKeys().add("accountorg");
        e.getFieldKeys().add("assetdatas");
        e.getFieldKeys().add("registerule");
        e.getFieldKeys().add("end");
        e.getFieldKeys().add("seq");
        e.getFieldKeys().add("bgentryentity.seq");
        e.getFieldKeys().add("housenumber");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // A fatal error on the cross-region check does not skip the record, so addAddr
                // still runs for it; only the org failure skips to the next record.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject currentObj = dataEntity.getDataEntity();
                    DynamicObject org = currentObj.getDynamicObject("org");
                    // A failing org skips this record's checks and address conversion; the next
                    // record is still checked.
                    if(org!=null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
                            "TdsSourceInfoSaveOp_0","taxc-tdm-formplugin", new Object[0]));
                        continue;
                    }
                    String transregional = currentObj.getString(TRANSREGIONAL);
                    DynamicObject taxauthority = currentObj.getDynamicObject(TAX_AUTHORITY);
                    // The check runs only when a tax authority is set and transregional is the
                    // string "true".
                    if (taxauthority != null && "true".equals(transregional)) {
                        Long locationId = taxauthority.getLong("taxorganaddress");
                        TaxResult<DynamicObject[]> taxResult = AdminDivisionDataServiceHelper.getByIds(Collections.singletonList(locationId));
                        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                            DynamicObject division = taxResult.getData()[0];
                            // A missing division counts as level 0, so it is rejected like level 1
                            // or 2, while level 3 or above passes. A failed or empty lookup adds
                            // no error.
                            int level = division != null ? division.getInt("level") : 0;
                            if (level <= 2) {
                                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“跨区域申报”为“是”，需维护所属主管税务机关的“税务机关所在地”为“省、市、区”的明细地址（路径：基础服务云>基础资料>税务数据>税务机关）。", "TdsSourceInfoSaveOp_3", "taxc-tdm-formplugin", new Object[0]));
                            }
                        }

                    }
                    // 地址转行政区划
                    TdsSourceInfoEnableOp.this.addAddr(currentObj);

                }

            }
        });
        // The shared validators cover saving, dates, the obtaintime/changetime pair labelled as
        // land, dimensions for the CZTDSYS tax category, the houseentryentity entries and asset
        // data.
        e.getValidators().add(new SourceInfoSaveValidator());
        e.getValidators().add(new SourceInfoDateValidator());
        e.getValidators().add(new SourceInfoChangeValidator("obtaintime", "changetime", ResManager.loadKDString("土地", "TdsSourceInfoSaveOp_1", "taxc-tdm-formplugin", new Object[0])));
        e.getValidators().add(new SourceInfoDimensionSaveValidator(BaseTaxCategory.CZTDSYS));
        e.getValidators().add(new SourceInfoHouseEntityValidator("houseentryentity"));
        e.getValidators().add(new AssetDataSaveValidator());
    }

    /**
     * 地址转行政区划
     */
    private void addAddr(DynamicObject currentObj) {
        // The address is stored as a string id, and Long.parseLong throws NumberFormatException if
        // it is not numeric.
        String addrId = (String) currentObj.get(LOCATION);
        if (StringUtils.isNotEmpty(addrId)) {
            DynamicObject addrData = QueryServiceHelper.queryOne(LOCATION_ENTITY_NAME, "fullname",
                    new QFilter("id", "=", Long.parseLong(addrId)).toArray());
            // The first selected column is fullname; with no matching division, names stays null
            // and the record is left unchanged.
            String names = addrData != null ? (String) addrData.get(0) : null;
            if (!StringUtil.isEmpty(names)) {
                String[] splitName = names.split(REGEX);
                // A full name with three or more parts separated by "_" fills province, city and
                // country from the first three, ignoring any further parts; fewer than three parts
                // changes nothing.
                if (splitName.length >= 3) {
                    currentObj.set(PROVINCE, splitName[0]);
                    currentObj.set(CITY, splitName[1]);
                    currentObj.set(COUNTRY, splitName[2]);
                }
            }
        }
    }
}
