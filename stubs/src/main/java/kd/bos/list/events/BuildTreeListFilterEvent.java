// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

/** The list filter for the current tree node: plugins add to it. */
public class BuildTreeListFilterEvent extends EventObject {
    private final List<QFilter> filters = new ArrayList<>();

    public BuildTreeListFilterEvent(Object source) {
        super(source);
    }

    public List<QFilter> getFilters() {
        return filters;
    }
}
