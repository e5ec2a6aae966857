// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.mvc.form;

import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.host.Host;

/** A view's client: each format and action sent is written to the host's log. */
public class ClientViewProxy implements IClientViewProxy {
    public void setNumFmtInfo(String key, Map<String, Object> info) {
        Host.log("numfmt: " + key + " " + info);
    }

    public void addAction(String action, Object param) {
        Host.log("action: " + action + " " + param);
    }
}
