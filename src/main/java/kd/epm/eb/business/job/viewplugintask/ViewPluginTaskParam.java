package kd.epm.eb.business.job.viewplugintask;

import java.io.Serializable;

/**
 * Which page and plug-in a background task works for, and which of the plug-in's actions it runs.
 */
public class ViewPluginTaskParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String pageId;
    private final String pluginName;
    private final boolean updateView;
    private final String actionId;

    public ViewPluginTaskParam(String pageId, String pluginName) {
        this(pageId, pluginName, false, null);
    }

    public ViewPluginTaskParam(String pageId, String pluginName, boolean updateView) {
        this(pageId, pluginName, updateView, null);
    }

    public ViewPluginTaskParam(String pageId, String pluginName, boolean updateView, String actionId) {
        this.pageId = pageId;
        this.pluginName = pluginName;
        this.updateView = updateView;
        this.actionId = actionId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getPluginName() {
        return pluginName;
    }

    /** Whether the page is refreshed when the task has run. */
    public boolean isUpdateView() {
        return updateView;
    }

    public String getActionId() {
        return actionId;
    }
}
