/*
 * Keeps tab records in insertion order and answers lookups by key, by list position and by
 * selection flag, which setSelectTabInfo sets. Previous and next are read relative to the selected
 * tab, while first and last come from the ends of the list.
 */
package kd.epm.eb.formplugin.task.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TabManager implements Serializable {

    private static final long serialVersionUID = -8065859910169822169L;

    private List<TabInfo> fTabs;

    public TabManager() {
        fTabs = new ArrayList<>(16);
    }

    /**
     * Returns false without adding when an equal TabInfo is already listed; otherwise appends it
     * at the end.
     */
    public boolean addTabInfo(TabInfo tab) {
        if (fTabs.contains(tab)) {
            return false;
        }
        return fTabs.add(tab);
    }

    public TabInfo searchTab(String tabKey) {
        for (TabInfo t : fTabs) {
            if (tabKey.equals(t.getTabKey())) {
                return t;
            }
        }
        return null;
    }

    public void releaseAll() {
        fTabs.clear();
    }

    /**
     * Removes only the first tab with a matching key, and returns null if none matches.
     */
    public TabInfo releaseTabByKey(String key) {
        int index = -1;
        for (int i = 0; i < fTabs.size(); i++) {
            TabInfo tab = fTabs.get(i);
            if (tab.getTabKey().equals(key)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            return fTabs.remove(index);
        } else {
            return null;
        }
    }

    public Iterator<TabInfo> iterator() {
        return fTabs.iterator();
    }

    public int getTabCount() {
        return fTabs.size();
    }

    /**
     * Every tab gets the result of its own key comparison, so a key that matches no tab leaves
     * none selected.
     */
    public void setSelectTabInfo(String tabKey) {
        fTabs.forEach(e -> {
            e.setSelected(e.getTabKey().equals(tabKey));
        });
    }

    public TabInfo getSelectedTabInfo() {
        for (TabInfo tab : fTabs) {
            if (tab.isSelected()) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Returns the last tab's key unless it equals key, and then falls back to earlier tabs: for
     * [A,B,C], key C gives B and key B gives C.
     */
    public String getLastTabKey(String key) {
        for (int i = fTabs.size() - 1; i >= 0; i--) {
            TabInfo tab = fTabs.get(i);
            String currentKey = tab.getTabKey();
            if (!tab.getTabKey().equals(key)) {
                return currentKey;
            }
        }
        return null;
    }

    public TabInfo getFirstTabInfo() {
        return fTabs.size() > 0 ? fTabs.get(0) : null;
    }

    public TabInfo getLastTabInfo() {
        return fTabs.size() > 0 ? fTabs.get(fTabs.size() - 1) : null;
    }

    /**
     * For [A,B,C] with B selected this gives A; with A selected, or with none selected, it gives
     * null.
     */
    public TabInfo getPreviousTabInfo() {
        for (int i = fTabs.size() - 1; i >= 0; i--) {
            TabInfo tab = fTabs.get(i);
            if (tab.isSelected()) {
                return i > 0 ? fTabs.get(i - 1) : null;
            }
        }
        return null;
    }

    public TabInfo getNextTabInfo() {
        for (int i = 0; i < fTabs.size(); i++) {
            TabInfo tab = fTabs.get(i);
            if (tab.isSelected()) {
                return i < fTabs.size() - 1 ? fTabs.get(i + 1) : null;
            }
        }
        return null;
    }

    /**
     * Hands out the internal list, so changes made through it change this manager.
     */
    public List<TabInfo> getTabs() {
        return fTabs;
    }
}
