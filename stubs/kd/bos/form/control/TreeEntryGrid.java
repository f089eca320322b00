// Stand-in for the host platform: the grid of a tree entry: rows that expand and collapse.
package kd.bos.form.control;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.PackageDataEvent;

public class TreeEntryGrid extends EntryGrid {
    private final List<String> expandNodes = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

    public void selectRows(int row, boolean clearOthers) {
        if (clearOthers) {
            selectRows(row);
        } else {
            int[] old = getSelectRows();
            int[] rows = Arrays.copyOf(old, old.length + 1);
            rows[old.length] = row;
            selectRows(rows, row);
        }
    }

    public void setCollapse(boolean collapse) {
        state(getEntryKey() + ".collapse", collapse);
    }

    public void expand(int row) {
        state(getEntryKey() + "[" + row + "].expanded", true);
    }

    public void expand(int[] rows) {
        for (int row : rows) {
            expand(row);
        }
    }

    public void expandOne(int row) {
        expand(row);
    }

    public void expandOne(int[] rows) {
        expand(rows);
    }

    public void collapse(int row) {
        state(getEntryKey() + "[" + row + "].expanded", false);
    }

    public void collapse(int[] rows) {
        for (int row : rows) {
            collapse(row);
        }
    }

    public void collapseOne(int[] rows) {
        collapse(rows);
    }

    /** The ids of the nodes the user expanded. */
    public List<String> getExpandNodes() {
        return expandNodes;
    }

    /** Loads the children of a node that the user expands: the node's id is "id". */
    public void loadChildrenData(Map<String, Object> node) {
        Object id = node.get("id");
        if (id != null && !expandNodes.contains(id.toString())) {
            expandNodes.add(id.toString());
        }
    }

    /** Makes the listener hear each cell of the grid being filled. */
    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    /** Shows these items of the operation column in a row. */
    public void showOperateItems(String columnKey, int row, List<String> items) {
        state(getEntryKey() + "[" + row + "]." + columnKey + ".shown", items);
    }

    public void hideOperateItems(String columnKey, int row, List<String> items) {
        state(getEntryKey() + "[" + row + "]." + columnKey + ".hidden", items);
    }
}
