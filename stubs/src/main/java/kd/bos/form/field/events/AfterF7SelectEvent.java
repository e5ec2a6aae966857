// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

/** A value picked in the selector (a list row), or typed in (the input value). */
public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRow listSelectedRow;
    private final Object inputValue;

    public AfterF7SelectEvent(Object source, ListSelectedRow listSelectedRow, Object inputValue) {
        super(source);
        this.listSelectedRow = listSelectedRow;
        this.inputValue = inputValue;
    }

    public ListSelectedRow getListSelectedRow() {
        return listSelectedRow;
    }

    public Object getInputValue() {
        return inputValue;
    }
}
