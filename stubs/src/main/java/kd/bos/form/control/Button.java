// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Button extends Control {
    public Button(String key, IFormView view) {
        super(key, view);
    }
}
