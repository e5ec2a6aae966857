// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.report;

/** A grid cell's look: the row, the field and its back colour. */
public class CellStyle {
    private int row;
    private String fieldKey;
    private String backColor;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
