// Stand-in for the host platform: a tab: pages, the current one, and its listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    /** The page shown: the one chosen last, else (as the host opens a tab) its first page. */
    public String getCurrentTab() {
        return currentTab != null || getItems().isEmpty() ? currentTab : getItems().get(0).getKey();
    }

    /** Shows this page; a page other than the one shown is then chosen on the client, so the listeners hear it as on selectTab. */
    public void activeTab(String tabKey) {
        if (tabKey != null && !tabKey.equals(getCurrentTab())) {
            selectTab(tabKey);
            return;
        }
        currentTab = tabKey;
        state(getKey() + ".current", tabKey);
    }

    /** What the host does when the user chooses a page: it becomes current, then each listener hears it. */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        state(getKey() + ".current", tabKey);
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).forEach(l -> l.tabSelected(event));
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** Removes these pages. */
    public void deleteControls(String[] keys) {
        for (String key : keys) {
            getItems().removeIf(item -> key.equals(item.getKey()));
            state(key + ".deleted", true);
        }
    }
}
