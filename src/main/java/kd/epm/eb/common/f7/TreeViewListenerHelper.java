package kd.epm.eb.common.f7;

import java.util.Collections;

import kd.bos.form.control.TreeView;
import kd.epm.eb.common.params.ParamServiceHelper;

/** Settings of the member trees. */
public final class TreeViewListenerHelper {

    /** System parameter: "false" turns off the limit on the nodes a member tree loads at once. */
    private static final String LIMIT_PARAM = "f7_tree_load_limit";

    private TreeViewListenerHelper() {
    }

    /** Whether member trees load a limited number of nodes at once (on unless the system parameter turns it off). */
    public static boolean isSupportLimit() {
        return !"false".equalsIgnoreCase(ParamServiceHelper.queryParam(LIMIT_PARAM, "true"));
    }

    /** Tells the listener of the nodes of the tree that the user opens (a node opened asks for its children). */
    public static void addListener(TreeView treeView, IMyTreeViewListener listener) {
        treeView.addTreeNodeQueryListener(evt -> listener.changeFoldingStatus(
                Collections.singletonList(String.valueOf(evt.getNodeId())), null));
    }

    /** Makes the tree tell its listeners when the user opens or folds a node. */
    public static void setNotifyFoldingStatus(TreeView treeView, boolean notify) {
        treeView.setNotifyFoldingStatus(notify);
    }
}
