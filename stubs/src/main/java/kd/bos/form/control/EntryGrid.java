// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.control;

import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.host.Host;

/**
 * The grid of an entry: its focus row is the entry's current row in the model; its selected rows are
 * what the console's select command sets.
 */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public EntryState getEntryState() {
        return new EntryState(getView().getModel().getEntryCurrentRowIndex(getKey()));
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
    }

    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle s : styles) {
            Host.log("cell style: " + getKey() + " row " + s.getRow() + " " + s.getFieldKey() + " " + s.getBackColor());
        }
    }
}
