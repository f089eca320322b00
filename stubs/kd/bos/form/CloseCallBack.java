// Stand-in for the host platform: who hears that a form opened from this one closed, and under which id.
package kd.bos.form;

import java.io.Serializable;

public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;

    private String className;
    private String actionId;
    private transient Object plugin;
    private String controlKey;

    public CloseCallBack() {
    }

    /** The plug-in (or its class name) that hears the close, and the id of the action. */
    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin instanceof String ? null : plugin;
        this.className = plugin instanceof String ? (String) plugin : plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    /** The control whose form this is (a cell editor's, for example). */
    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }

    @Override
    public String toString() {
        return actionId + (controlKey == null ? "" : " of " + controlKey) + (className == null ? "" : " to " + className);
    }
}
