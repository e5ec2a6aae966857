// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.host.Host;

/**
 * The grid of an entry: its focus row is the entry's current row in the model; its selected rows are
 * what the console's select command sets.
 */
public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    /** The column's sum over the entry's rows. */
    public BigDecimal getSum(String field) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : getView().getModel().getEntryEntity(getKey())) {
            sum = sum.add(row.getBigDecimal(field));
        }
        return sum;
    }

    /** Refreshes the grid's summary row. */
    public void summary() {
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

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
    }

    /** A click on a hyperlink cell of the row; the row becomes the entry's current row. */
    public void hyperLinkClick(String fieldName, int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        HyperLinkClickEvent e = new HyperLinkClickEvent(this, fieldName, row);
        new ArrayList<>(hyperClickListeners).forEach(l -> l.hyperLinkClick(e));
    }

    public void setColumnProperty(String key, String property, Object value) {
        Host.log("column: " + getKey() + " " + key + " " + property + " " + value);
    }
}
