// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;

    public abstract void validate();

    public void init(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        dataEntity.getErrors().add(message);
    }

    /**
     * In this stub an ordinary error goes to the same list as a fatal one; the platform records
     * the two at different error levels.
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        dataEntity.getErrors().add(message);
    }
}
