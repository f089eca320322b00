/*
 * Holds what one status tab control shows: its ordered tabs and the id of the focused tab. It is
 * serialised to the page cache as JSON and read back by ICustomStatusTabAp.
 */
package kd.epm.eb.formplugin.customstatustab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a status tab control shows: its tabs in order and the tab in focus.
 */
public class CustomStatusTabAp implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<CustomStatusTab> customStatusTabs = new ArrayList<>(16);
    private String focusTabId;

    public List<CustomStatusTab> getCustomStatusTabs() {
        return customStatusTabs;
    }

    public void setCustomStatusTabs(List<CustomStatusTab> customStatusTabs) {
        // A null list is replaced with an empty one, so the tab list is never null.
        this.customStatusTabs = customStatusTabs == null ? new ArrayList<>(16) : customStatusTabs;
    }

    public String getFocusTabId() {
        return focusTabId;
    }

    public void setFocusTabId(String focusTabId) {
        this.focusTabId = focusTabId;
    }

    /** The tab with this id, or null. */
    public CustomStatusTab getStatusTabByTabId(String tabId) {
        // A null id finds no tab, even one whose own id is null.
        if (tabId == null) {
            return null;
        }
        // When several tabs share an id, the first in list order is returned.
        for (CustomStatusTab tab : customStatusTabs) {
            if (tabId.equals(tab.getTabId())) {
                return tab;
            }
        }
        return null;
    }
}
