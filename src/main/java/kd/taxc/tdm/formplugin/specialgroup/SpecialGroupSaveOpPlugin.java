/*
 * Adds a validator to the save operation that, for each saved entity whose leave date is empty,
 * sets the resign-month field to a single space; it reports no errors, and other operation keys
 * leave entities unchanged.
 */
package kd.taxc.tdm.formplugin.specialgroup;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class SpecialGroupSaveOpPlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				String op = this.getOperateKey();
				if ("save".equals(op)) {
					for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
						if (extendedDataEntity.getValue("leavedate") == null) {
							extendedDataEntity.setValue("payssonresignmonth", " ");
						}
					}
				}
			}
		});

	}

}
