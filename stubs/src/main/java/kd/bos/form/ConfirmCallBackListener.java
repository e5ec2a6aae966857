// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** Who gets the confirm's answer: the plugin, or every plugin of the view when none is given. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
