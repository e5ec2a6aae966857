/*
 * Two node kinds of the element reference view, each holding the lowercase code that getCode
 * returns.
 */
package kd.taxc.tdm.formplugin.element.enums;

/**
 * 元素引用视图的节点类型
 */
public enum EleIndexDataTypeEnum {
    ELEMENT("element"),
    RISK("risk");

    private String code;

    private EleIndexDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
