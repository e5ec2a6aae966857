// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.DateClickListener;
import kd.bos.form.field.events.ResetDateFilterEvent;

/** A date field's editor: its listeners may limit the dates the picker offers. */
public class DateTimeEdit extends Control {
    private final List<DateClickListener> dateClickListeners = new ArrayList<>();

    public DateTimeEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addDateClickListener(DateClickListener listener) {
        dateClickListeners.add(listener);
    }

    /** The picker opens on the year: the dates offered, null for any. */
    public ResetDateFilterEvent openPicker(int year) {
        ResetDateFilterEvent e = new ResetDateFilterEvent(this, year);
        dateClickListeners.forEach(l -> l.resetDateFilter(e));
        return e;
    }
}
