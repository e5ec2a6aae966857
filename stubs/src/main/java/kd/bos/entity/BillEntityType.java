// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }
}
