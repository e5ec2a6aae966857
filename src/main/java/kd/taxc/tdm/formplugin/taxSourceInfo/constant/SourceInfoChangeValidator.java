/*
 * Validator configured with two date field keys and a display label. For each entity in the batch
 * it reads both dates and adds an error, with the label filled into the message, when the
 * acquisition date falls after the termination date.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo.constant;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 取得时间不得晚于纳税义务终止时间；任一时间为空时不校验
 */
public class SourceInfoChangeValidator extends AbstractValidator {

    private final String acquireKey;
    private final String changeKey;
    private final String label;

    /**
     * @param acquireKey 取得时间字段
     * @param changeKey 纳税义务终止时间字段
     * @param label 税源名称，如“房产”“土地”
     */
    public SourceInfoChangeValidator(String acquireKey, String changeKey, String label) {
        this.acquireKey = acquireKey;
        this.changeKey = changeKey;
        this.label = label;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject currentObj = dataEntity.getDataEntity();
            Date acquireDate = currentObj.getDate(acquireKey);
            Date changeDate = currentObj.getDate(changeKey);
            // Equal dates pass, since only a compareTo result above zero fails: an acquisition one
            // day after termination is rejected, while the same instant on both is accepted; the
            // comparison includes time of day.
            if (acquireDate != null && changeDate != null && acquireDate.compareTo(changeDate) > 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s取得时间不得晚于纳税义务终止时间。", "SourceInfoChangeValidator_0", "taxc-tdm-formplugin"), label));
            }
        }
    }
}
