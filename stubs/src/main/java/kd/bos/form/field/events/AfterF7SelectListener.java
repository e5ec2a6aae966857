// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    void afterF7Select(AfterF7SelectEvent event);
}
