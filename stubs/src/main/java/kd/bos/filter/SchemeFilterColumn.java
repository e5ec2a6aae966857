// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.filter;

/** A column of the list's filter scheme. */
public class SchemeFilterColumn extends FilterColumn {
    public SchemeFilterColumn(String fieldName) {
        super(fieldName);
    }
}
