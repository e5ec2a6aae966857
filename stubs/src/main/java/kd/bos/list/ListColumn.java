// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.list;

/** A column of a list's grid, for a field of the entity. */
public class ListColumn implements IListColumn {
    private final String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
