// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.host.Host;

/** A control drawn by its own script: the data handed to it is logged as JSON. */
public class CustomControl extends Control {
    public CustomControl(String key, IFormView view) {
        super(key, view);
    }

    public void setData(Object data) {
        Host.log("custom: " + getKey() + " " + JSON.toJSONString(data));
    }
}
