/*
 * Holds one tab's display data as a serialisable bean. ICustomStatusTabAp keeps lists of these in
 * the page cache as JSON and sends them to the client control. Tabs are matched only by tabId, so
 * the other fields can change without the tab being taken for a new one.
 */
package kd.epm.eb.formplugin.customstatustab;

import java.io.Serializable;

/**
 * One tab of the status tab control: its id and name, its status label and colours, its icon and
 * whether it can be closed.
 */
public class CustomStatusTab implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is the key that lookups, updates and closes match on; a tab with a null id is never
     * matched by any of them.
     */
    private String tabId;
    private String tabName;
    private String tabStatusName;
    private String tabStatusBackColor;
    private String iconClass;
    private String iconColor;
    /**
     * Defaults to false, so a tab has no close button unless it is set.
     */
    private boolean showClose;

    public String getTabId() {
        return tabId;
    }

    public void setTabId(String tabId) {
        this.tabId = tabId;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getTabStatusName() {
        return tabStatusName;
    }

    public void setTabStatusName(String tabStatusName) {
        this.tabStatusName = tabStatusName;
    }

    public void setTabStatusBackColor(String tabStatusBackColor) {
        this.tabStatusBackColor = tabStatusBackColor;
    }

    public void setIconClass(String iconClass) {
        this.iconClass = iconClass;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public String getTabStatusBackColor() {
        return tabStatusBackColor;
    }

    public String getIconClass() {
        return iconClass;
    }

    public String getIconColor() {
        return iconColor;
    }

    public boolean isShowClose() {
        return showClose;
    }
}
