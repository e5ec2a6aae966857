// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.host.Host;

/** An entry shown as cards: a click on a card fires the row click listeners. */
public class CardEntry extends EntryGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public CardEntry(String key, IFormView view) {
        super(key, view);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void selectCard(int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        Host.log("card: " + getKey() + " selected " + row);
    }

    /** A click on the card of the row. */
    public void rowClick(int row) {
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        RowClickEvent e = new RowClickEvent(this, row);
        new ArrayList<>(rowClickListeners).forEach(l -> l.entryRowClick(e));
    }
}
