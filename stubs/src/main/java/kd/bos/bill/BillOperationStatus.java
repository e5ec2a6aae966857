// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.bill;

public enum BillOperationStatus {
    EDIT, VIEW
}
