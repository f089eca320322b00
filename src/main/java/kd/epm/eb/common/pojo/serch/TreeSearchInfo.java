/*
 * Keeps a tree search's matching node ids and a cursor into them. Unlike EntrySearchInfo,
 * setNodeIds also sets the cursor back to 0, so a new result starts at its first node.
 * getCurrentId and getNodeId then read or move within bounds.
 */
package kd.epm.eb.common.pojo.serch;

import java.util.ArrayList;
import java.util.List;

/**
 * 树搜索的结果（匹配的节点）与当前所在位置；存于页面缓存，上一个/下一个在其中移动
 */
public class TreeSearchInfo {
    private List<String> nodeIds = new ArrayList<>();
    private int index;

    public List<String> getNodeIds() {
        return nodeIds;
    }

    public void setNodeIds(List<String> nodeIds) {
        // Null becomes an empty list, so the size checks below never need a null test.
        this.nodeIds = nodeIds == null ? new ArrayList<>() : nodeIds;
        this.index = 0;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** 当前节点；没有结果时为 null */
    public String getCurrentId() {
        return index >= 0 && index < nodeIds.size() ? nodeIds.get(index) : null;
    }

    /** 移到上一个（up）或下一个节点并返回它；已到头时不动，返回 null */
    public String getNodeId(boolean up) {
        int next = up ? index - 1 : index + 1;
        if (next < 0 || next >= nodeIds.size()) {
            return null;
        }
        index = next;
        return nodeIds.get(index);
    }
}
