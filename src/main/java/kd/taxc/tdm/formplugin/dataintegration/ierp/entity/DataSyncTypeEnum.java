/*
 * Each constant is passed to ServiceFlowServiceHelper to start its flow, and to
 * DataSyncUtils.isMatchExecuteConditions, which skips a type needing a depreciation use when none
 * exists.
 */
package kd.taxc.tdm.formplugin.dataintegration.ierp.entity;

/**
 * 固定资产同步类型：目标表单、执行顺序、集成服务流程编码，是否需要折旧用途
 */
public enum DataSyncTypeEnum {
    /**
     * executeOrder puts asset data (1) before account depreciation (2) for callers that sort by
     * it.
     */
    ACCOUNT_DEPRECIATION("tdm_account_depreciation", 2, "tdm_fa_depreciation_sync", true),
    ASSET_DATA("tdm_asset_data", 1, "tdm_fa_assetdata_sync", false);

    private final String formId;
    private final int executeOrder;
    private final String flowNumber;
    private final boolean needDepreuse;

    DataSyncTypeEnum(String formId, int executeOrder, String flowNumber, boolean needDepreuse) {
        this.formId = formId;
        this.executeOrder = executeOrder;
        this.flowNumber = flowNumber;
        this.needDepreuse = needDepreuse;
    }

    public String getFormId() {
        return formId;
    }

    public int getExecuteOrder() {
        return executeOrder;
    }

    public String getFlowNumber() {
        return flowNumber;
    }

    public boolean isNeedDepreuse() {
        return needDepreuse;
    }
}
