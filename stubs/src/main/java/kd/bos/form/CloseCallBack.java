// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/** The parent plugin (or the parent's plugin of that class) whose closedCallBack gets the child's return data, with the action id. */
public class CloseCallBack {
    private final IFormPlugin plugin;
    private final String className;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.className = null;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = null;
        this.className = className;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
