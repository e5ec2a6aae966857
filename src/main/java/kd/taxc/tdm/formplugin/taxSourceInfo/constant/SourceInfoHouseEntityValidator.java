/*
 * Looks at every row of each record's houseentryentity collection and adds a fatal error for each
 * row whose linked house number has enable "0". The message names that house's number. The
 * constructor stores the entry key given to it.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SourceInfoHouseEntityValidator extends AbstractValidator {
    private String houseEntryKey;
    public SourceInfoHouseEntityValidator(String houseEntryKey) {
        this.houseEntryKey = houseEntryKey;
    }

    @Override
    public void validate() {
        //房屋信息的校验
        for (ExtendedDataEntity object : dataEntities) {
            DynamicObject dataEntity = object.getDataEntity();
            dataEntity.getDynamicObjectCollection(houseEntryKey);
            for (DynamicObject entry : dataEntity.getDynamicObjectCollection("houseentryentity")) {
                DynamicObject houseDynamicObject = entry.getDynamicObject("housenumber");
                //房产编号状态为禁用时报错
                if (houseDynamicObject !=null &&"0".equals(houseDynamicObject.getString("enable"))) {
                    String msg = String.format(ResManager.loadKDString("房产编号%s状态为禁用，请核实应挂入土地价值数据的准确性。","SourceInfoHouseEntityValidator_0", "taxc-tdm-formplugin"), houseDynamicObject.getString("number"));
                    this.addFatalErrorMessage(object, msg);
                }
            }
        }
    }



}
