/*
 * Sets up the enable operation for rental property-tax source records: it asks the platform to
 * load a fixed list of header, entry and reference-id fields, then attaches four validators
 * covering hire-info fields, save rules, dates and property-tax dimensions.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.opplugin.validator.SourceInfoDimensionSaveValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoDateValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoHireInfoFieldValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoSaveValidator;

public class FcsByHireSourceInfoEnableOp extends AbstractOperationServicePlugIn {
	/**
	 * Field keys loaded for the operation, including both entry collections and the _id columns of
	 * reference fields, so the validators can read them; a validator reading a key absent here may
	 * not find it populated.
	 */
	private static final String[] names = { "id", "number", "name", "multilanguagetext", "status",
			"creator", "modifier", "enable", "createtime", "modifytime", "masterid", "leasearea", "leaseename",
			"leaseetaxcode", "contractincome", "contractstart", "contractend", "monthnumber", "eachincome", "tdm_house_rental_edit",
			"entryentity", "rententryentity", "fcsapanage", "fcsbasicinfo", "buildingname",
			"taxauthority1", "buildingusage", "location", "detailaddr", "leasecontractno",
			"fcsbyhirelimit", "province", "city", "country", "taxtimepoint", "endmonth", "org", "taxauthority",
			"firsthalfmonth", "secondhalfmonth", "firstquartermonth", "secondquartermonth",
			"thirdquartermonth", "fourthquartermonth", "accorg", "bizdimensiontype", "bizdimensionname",
			"bizdimensionid",  "aftermonth", "datatype", "creator_id", "modifier_id", "fcsapanage_id",
			"fcsbasicinfo_id", "org_id", "taxauthority_id", "accorg_id", "bizdimensiontype_id", "monthly",
			"registerule",
			"start", "end", "taxdeduction" };

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The keys are appended after the superclass has added its own, so they extend its list
		// rather than replace it.
		e.getFieldKeys().addAll(Arrays.asList(names));

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new SourceInfoHireInfoFieldValidator());
		e.getValidators().add(new SourceInfoSaveValidator());
		e.getValidators().add(new SourceInfoDateValidator());
		e.getValidators().add(new SourceInfoDimensionSaveValidator(BaseTaxCategory.FCS));
	}
}
