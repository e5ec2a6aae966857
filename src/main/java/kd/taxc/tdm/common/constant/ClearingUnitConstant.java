package kd.taxc.tdm.common.constant;

/**
 * 清算单元常量：清算单元插件实现此接口，目前未取用其中的常量
 */
public interface ClearingUnitConstant {
}
