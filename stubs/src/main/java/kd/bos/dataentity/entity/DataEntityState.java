// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

/** Which fields of a record count as changed by the user (by the field's ordinal). */
public class DataEntityState {
    private final Set<Integer> bizUnchanged = new HashSet<>();

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizUnchanged.remove(ordinal);
        } else {
            bizUnchanged.add(ordinal);
        }
    }
}
