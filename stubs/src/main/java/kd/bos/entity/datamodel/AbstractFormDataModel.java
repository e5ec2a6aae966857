// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract int[] batchCreateNewEntryRow(String entry, TableValueSetter values);
}
