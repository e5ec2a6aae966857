// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.control;

import kd.bos.form.IFormView;

/** The grid of an entry: its focus row is the entry's current row in the model. */
public class EntryGrid extends Control {
    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    public EntryState getEntryState() {
        return new EntryState(getView().getModel().getEntryCurrentRowIndex(getKey()));
    }
}
