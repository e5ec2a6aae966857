/*
 * Makes two extra fields available to the operation and attaches the person-record validator.
 */
package kd.taxc.tdm.formplugin.userbaseinfo.Operation;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.taxc.tdm.formplugin.userbaseinfo.Operation.Validator.UserValidator;

/**
 * 自然人用户信息操作PlugIn
 */
public class UserBaseOperationPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adding these keys asks for isleavebackpay and backtaxmonth to be loaded onto the
		// entities the operation processes.
		e.getFieldKeys().add("isleavebackpay");
		e.getFieldKeys().add("backtaxmonth");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// UserValidator is added before the base class handles the event.
		e.addValidator(new UserValidator());
		super.onAddValidators(e);
	}
}
