// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.list;

import kd.bos.orm.query.QFilter;

/** The filter a list or selector shows its rows by. */
public class ListFilterParameter {
    private QFilter filter;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }
}
