/*
 * Holds the settings of one comparison scheme, here the key of its report form.
 */
package kd.taxc.tdm.business.datacompare.enums;

/**
 * 数据比对方案配置
 */
public class DataCompareSchemeConfig {

    /** 比对报告表单 */
    private final String reportFormId;

    public DataCompareSchemeConfig(String reportFormId) {
        this.reportFormId = reportFormId;
    }

    public String getReportFormId() {
        return reportFormId;
    }
}
