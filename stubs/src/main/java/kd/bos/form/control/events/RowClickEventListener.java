// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
