package kd.taxc.tdm.common.constant;

/**
 * 清算单元常量：清算单元插件实现此接口，插件不取用常量，故接口为空
 */
public interface ClearingUnitConstant {
}
