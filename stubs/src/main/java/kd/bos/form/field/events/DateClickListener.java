// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.field.events;

public interface DateClickListener {
    default void resetDateFilter(ResetDateFilterEvent event) {
    }
}
