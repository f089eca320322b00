package kd.epm.eb.formplugin.task.multi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One open tab of a multi-tab page: its key, its title, whether it is selected, and the objects
 * the page keeps with it (report process, org number, ...). Tabs are equal when their keys are.
 */
public class TabInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String tabKey;
    private String tabName;
    private boolean selected;
    private Map<String, Object> userObjects = new HashMap<>(16);

    public TabInfo(String tabKey, String tabName) {
        this.tabKey = tabKey;
        this.tabName = tabName;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Map<String, Object> getUserObjects() {
        return userObjects;
    }

    public void setUserObjects(Map<String, Object> userObjects) {
        this.userObjects = userObjects == null ? new HashMap<>(16) : userObjects;
    }

    public Object getUserObject(String key) {
        return userObjects.get(key);
    }

    public void putUserObject(String key, Object value) {
        userObjects.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TabInfo)) {
            return false;
        }
        return Objects.equals(tabKey, ((TabInfo) o).tabKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(tabKey);
    }
}
