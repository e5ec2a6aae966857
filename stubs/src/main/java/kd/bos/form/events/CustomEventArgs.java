// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.events;

import java.util.EventObject;

/** An event a custom control sends to the form, with its arguments as text. */
public class CustomEventArgs extends EventObject {
    private final String eventArgs;

    public CustomEventArgs(Object source, String eventArgs) {
        super(source);
        this.eventArgs = eventArgs;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
