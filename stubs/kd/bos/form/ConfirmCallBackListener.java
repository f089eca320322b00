// Stand-in for the host platform: who hears the answer to a confirm box (a plug-in, or its class
// name), and under which id.
package kd.bos.form;

import java.io.Serializable;

public class ConfirmCallBackListener implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String callBackId;
    private final String className;
    private final transient Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this(callBackId, null);
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin instanceof String ? null : plugin;
        this.className = plugin instanceof String ? (String) plugin : plugin == null ? null : plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }

    public Object getPlugin() {
        return plugin;
    }
}
