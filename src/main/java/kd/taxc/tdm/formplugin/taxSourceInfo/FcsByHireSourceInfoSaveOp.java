/*
 * Save-operation plugin for leased-property source records. It loads no extra fields and registers
 * four validators for the platform to run against the records being saved; the last one is scoped
 * to the FCS tax category.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.opplugin.validator.SourceInfoDimensionSaveValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoDateValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoHireInfoFieldValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoSaveValidator;

/**
 * @Description  保存操作插件 承租的房产
 */
public class FcsByHireSourceInfoSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The order of registration is the order the validators are added to the list;
        // SourceInfoDimensionSaveValidator receives BaseTaxCategory.FCS to parameterise its
        // dimension checks.
        e.getValidators().add(new SourceInfoHireInfoFieldValidator());
        e.getValidators().add(new SourceInfoSaveValidator());
        e.getValidators().add(new SourceInfoDateValidator());
        e.getValidators().add(new SourceInfoDimensionSaveValidator(BaseTaxCategory.FCS));
    }


}
