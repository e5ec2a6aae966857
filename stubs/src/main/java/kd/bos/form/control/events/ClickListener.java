// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
