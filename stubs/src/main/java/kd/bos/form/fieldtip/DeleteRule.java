// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.fieldtip;

import java.util.List;

/** When a field tip goes away: the action (such as "isChange") on the fields. */
public class DeleteRule {
    private String action;
    private List<String> fields;

    public void setAction(String action) {
        this.action = action;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
