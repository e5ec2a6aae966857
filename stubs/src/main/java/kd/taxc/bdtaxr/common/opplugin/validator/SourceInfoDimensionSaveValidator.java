// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** When the org manages this tax category's sources by accounting org (tctb_taxsource_dimension), the accounting org is required. */
public class SourceInfoDimensionSaveValidator extends AbstractValidator {
    private final String taxCategory;

    public SourceInfoDimensionSaveValidator(String taxCategory) {
        this.taxCategory = taxCategory;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObject org = obj.containsProperty("org") ? obj.getDynamicObject("org") : null;
            if (org == null || !QueryServiceHelper.exists("tctb_taxsource_dimension", new QFilter[]{new QFilter("org", "=", org.getPkValue()),
                    new QFilter("taxcategory", "=", taxCategory), new QFilter("dimension", "=", "accountorg")})) {
                continue;
            }
            String key = obj.containsProperty("accountorg") ? "accountorg" : "accorg";
            if (obj.get(key) == null || obj.getLong(key) == 0L) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请填写“核算组织”。", "SourceInfoDimensionSaveValidator_0", "taxc-bdtaxr"));
            }
        }
    }
}
