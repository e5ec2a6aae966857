/*
 * Validates and prepares tax-source records when they are saved. An inline validator goes through
 * each entity. It rejects entities whose tax organisation fails the main-org check. For
 * cross-region records it checks how deep the tax authority's address division is. It then copies
 * province, city and county text from the selected address onto the entity. Six shared validators
 * are added after it. Inside the operation transaction, the linked asset data gets its source
 * status updated with the "save" action.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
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
import kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoChangeValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoDateValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoHouseEntityValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoSaveValidator;

import org.apache.commons.lang3.StringUtils;

public class TdsSourceInfoSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Entity queried by addAddr to turn an address id into its full name.
     */
    private static final String LOCATION_ENTITY_NAME = "bd_admindivision";
    /**
     * Field holding the address id; addAddr reads it as a String and parses it to a long.
     */
    private static final String LOCATION = "addr";
    private static final String PROVINCE = "province";
    private static final String CITY = "city";
    private static final String COUNTRY = "country";
    /**
     * Separator used to split the division full name into province, city and county parts.
     */
    private static final String REGEX = "_";
    private static final String TAX_AUTHORITY = "taxauthority";
    private static final String TRANSREGIONAL = "transregional";
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e){
        // This inline validator is added first, ahead of the six shared validators below.
        e.getValidators().add(new AbstractValidator() {

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject currentObj = dataEntity.getDataEntity();
                    DynamicObject org = currentObj.getDynamicObject("org");
                    // The check is skipped when no org is set; otherwise a failed
                    // isTaxcMainByOrgId result marks the entity with an error.
                    if(org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                        this.addErrorMessage(
                                dataEntity,
                                ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
                                        "TdsSourceInfoSaveOp_0", "taxc-tdm-formplugin")
                        );
                        // Only this entity is skipped; later entities in the same batch are still
                        // checked and get their address fields filled.
                        continue;
                    }
                    // Compared to the literal "true", so a null or any other value skips the
                    // division-level check.
                    String transregional = currentObj.getString(TRANSREGIONAL);
                    DynamicObject taxauthority = currentObj.getDynamicObject(TAX_AUTHORITY);
                    if (taxauthority != null && "true".equals(transregional)){
                        // The tax authority's address id is looked up as an administrative
                        // division.
                        Long locationId = taxauthority.getLong("taxorganaddress");
                        TaxResult<DynamicObject[]> taxResult = AdminDivisionDataServiceHelper.getByIds(Collections.singletonList(locationId));
                        // If the lookup fails or returns nothing, no error is raised and the
                        // record is let through.
                        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
                            DynamicObject division = taxResult.getData()[0];
                            // A null division counts as level 0, so it fails the test below; only
                            // divisions at level 3 or deeper pass, and level 2 or lower gives a
                            // fatal error.
                            int level = division != null ? division.getInt("level") : 0;
                            if (level <= 2) {
                                this.addFatalErrorMessage(
                                        dataEntity,
                                        ResManager.loadKDString("“跨区域申报”为“是”，需维护所属主管税务机关的“税务机关所在地”为“省、市、区”的明细地址（路径：基础服务云>基础资料>税务数据>税务机关）。",
                                                "TdsSourceInfoSaveOp_3", "taxc-tdm-formplugin")
                                );
                            }
                        }

                    }
                    // 根据地址，找省市县
                    addAddr(currentObj);

                }

            }
        });
        // The shared validators are added in this order, after the inline one.
        e.getValidators().add(new SourceInfoSaveValidator());
        e.getValidators().add(new SourceInfoDateValidator());
        // Checks the obtaintime and changetime fields, with the loaded label passed as the third
        // argument.
        e.getValidators().add(new SourceInfoChangeValidator("obtaintime", "changetime",ResManager.loadKDString("土地", "TdsSourceInfoSaveOp_1", "taxc-tdm-formplugin")));
        e.getValidators().add(new SourceInfoDimensionSaveValidator(BaseTaxCategory.CZTDSYS));
        // The house entries are checked through the houseentryentity collection.
        e.getValidators().add(new SourceInfoHouseEntityValidator("houseentryentity"));
        e.getValidators().add(new AssetDataSaveValidator());


    }

    /**
     * Fills the province, city and county fields from the full name of the selected division; it
     * changes the entity in place and returns nothing.
     */
    private void addAddr(DynamicObject currentObj) {
        String addrId = (String)currentObj.get(LOCATION);
        if (StringUtils.isNotEmpty(addrId)){
            // Long.parseLong throws NumberFormatException if the stored address id is not numeric.
            DynamicObject addrData = QueryServiceHelper.queryOne(LOCATION_ENTITY_NAME,"fullname",
                    new QFilter("id","=",Long.parseLong(addrId)).toArray());
            // get(0) is the single selected column, fullname; a missing row leaves names null, so
            // nothing is set.
            String names = addrData != null ? (String) addrData.get(0) : null;

            if (!StringUtil.isEmpty(names)) {
                String[] splitName = names.split(REGEX);
                // Names with fewer than three parts leave all three fields unchanged; for
                // "A_B_C_D" the fields get A, B and C, and D is dropped.
                if (splitName.length >= 3) {
                    currentObj.set(PROVINCE, splitName[0]);
                    currentObj.set(CITY, splitName[1]);
                        currentObj.set(COUNTRY, splitName[2]);
                }
            }
        }
    }

    /**
     * 保存时更新资产数据的税源状态
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        // Runs inside the save transaction with the entities being saved, so the status update
        // commits or rolls back with the save.
        DynamicObject[] dataEntities = e.getDataEntities();
        FcsTdsTaxsourceServiceHelper.updateAssetDataSourceStatus(dataEntities,"save");
    }
}
