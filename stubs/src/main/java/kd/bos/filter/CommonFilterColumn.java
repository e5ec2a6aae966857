// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.filter;

/** A column of a list's common filter. */
public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }
}
