// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form;

import kd.bos.form.fieldtip.DeleteRule;

/** A tip shown at a field; the host writes it to its log. */
public class FieldTip {
    private FieldTipsLevel level;
    private FieldTipsTypes type;
    private String fieldKey;
    private String tip;
    private boolean success;
    private DeleteRule deleteRule;

    public enum FieldTipsLevel { Info }

    public enum FieldTipsTypes { others }

    public FieldTip() {
    }

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public void setLevel(FieldTipsLevel level) {
        this.level = level;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setDeleteRule(DeleteRule deleteRule) {
        this.deleteRule = deleteRule;
    }
}
