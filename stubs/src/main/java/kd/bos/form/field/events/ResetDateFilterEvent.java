// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.field.events;

import java.util.Date;
import java.util.EventObject;
import java.util.List;

/** The date picker opens on a year: the listener may limit the dates it offers. */
public class ResetDateFilterEvent extends EventObject {
    private final int focusedYear;
    private List<Date> includeDates;

    public ResetDateFilterEvent(Object source, int focusedYear) {
        super(source);
        this.focusedYear = focusedYear;
    }

    public int getFocusedYear() {
        return focusedYear;
    }

    public List<Date> getIncludeDates() {
        return includeDates;
    }

    public void setIncludeDates(List<Date> includeDates) {
        this.includeDates = includeDates;
    }
}
