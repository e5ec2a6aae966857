// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** The parent plugin whose closedCallBack gets the child's return data, with the action id. */
public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
