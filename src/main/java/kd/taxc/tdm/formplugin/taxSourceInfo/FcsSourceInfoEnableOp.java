/*
 * Enable-operation plugin for property source records. Before validation it adds a fixed list of
 * field keys to the loaded properties. It then registers six validators covering fields, save
 * rules, dates, acquisition-versus-change dates, FCS dimensions and asset data. The loaded keys
 * are what those validators can read from each record.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.opplugin.validator.SourceInfoDimensionSaveValidator;
import kd.taxc.tdm.business.depreciation.AssetDataSaveValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoChangeValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoDateValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoFiledValidator;
import kd.taxc.tdm.formplugin.taxSourceInfo.constant.SourceInfoSaveValidator;

/**
 * @Description  启用操作插件
 */
public class FcsSourceInfoEnableOp extends AbstractOperationServicePlugIn {
    /**
     * Keys cover header fields, entry entities (entryentity, bgentryentity, assetdatas) and the
     * *_id forms of reference fields. Any property a validator reads must be listed here or loaded
     * by default.
     */
    private static final String[] names = new String[]{"id","number","name","multilanguagetext","status","creator","modifier","enable","createtime","modifytime","masterid","taxauthority1"
            ,"taxpayer","buildingusage","fixassertnumber","fixassertunitcode","landnumber","detailaddr","assertvalue","area","acquiredate","changedate","changetype","taxpaylimit"
            ,"hireassertvalue","hirearea","location","basedatafield","dataflag","taxratio","taxtimepoint","endmonth","org","entryentity","bgentryentity","taxauthority"
            ,"firsthalfmonth","secondhalfmonth"
            ,"firstquartermonth","secondquartermonth","thirdquartermonth","fourthquartermonth","taxbureaunumber","accountorg","bizdimensiontype","bizdimensionname","bizdimensionid"
            ,"housevalue","equipmentvalue","value","landtaxsource","assetdata","transregional","aftermonth","assetdatas","datatype","creator_id","modifier_id","basedatafield_id","org_id","taxauthority_id","accountorg_id","bizdimensiontype_id","landtaxsource_id","assetdata_id","monthly","registerule","registerule","start","end","taxdeduction"
    };
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The keys are appended to whatever the base class already requested.
        e.getFieldKeys().addAll(Arrays.asList(names));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new SourceInfoFiledValidator());
        e.getValidators().add(new SourceInfoSaveValidator());
        e.getValidators().add(new SourceInfoDateValidator());
        // The acquisition-date and change-date field keys are passed with a localised "房产" label.
        // This label is loaded with a resource id belonging to the save-op plugin.
        e.getValidators().add(new SourceInfoChangeValidator("acquiredate", "changedate", ResManager.loadKDString("房产", "FcsSourceInfoSaveOp_9", "taxc-tdm-formplugin", new Object[0])));
        e.getValidators().add(new SourceInfoDimensionSaveValidator(BaseTaxCategory.FCS));
        e.getValidators().add(new AssetDataSaveValidator());

    }
}
