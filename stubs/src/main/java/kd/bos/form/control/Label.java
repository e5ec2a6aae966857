// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

public class Label extends Control {
    public Label(String key, IFormView view) {
        super(key, view);
    }

    public void setText(String text) {
        Host.log("label: " + getKey() + " " + text);
    }
}
