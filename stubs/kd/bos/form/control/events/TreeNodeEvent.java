// Stand-in for the host platform: an event on a node of a tree (click, query of children).
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private Object parentNodeId;
    private Object nodeId;
    private int rowKey = -1;
    private boolean cancel;

    public TreeNodeEvent(Object source) {
        super(source);
    }

    public TreeNodeEvent(Object source, Object parentNodeId, Object nodeId) {
        super(source);
        this.parentNodeId = parentNodeId;
        this.nodeId = nodeId;
    }

    public Object getParentNodeId() {
        return parentNodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
