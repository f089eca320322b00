// Stand-in for the host platform: a tick or untick of a tree's node.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final Object nodeId;
    private final boolean checked;
    private boolean cancel;

    public TreeNodeCheckEvent(Object source, Object nodeId, boolean checked) {
        super(source);
        this.nodeId = nodeId;
        this.checked = checked;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public boolean getChecked() {
        return checked;
    }

    /** Cancels the tick: the tree puts the node back as it was. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
