package kd.taxc.tdm.common.util;

/**
 * 判空工具：沿用基础模块的判空规则
 */
public class EmptyCheckUtils extends kd.taxc.bdtaxr.common.util.EmptyCheckUtils {
}
