package kd.epm.eb.common.entity.memberF7;

/** How a member F7 shows the members' tree on its left: kept while searching, only leaves selectable. */
public class LeftTreeF7Parameter {
    private boolean keepTree;
    private boolean onlyLeaf;

    public boolean isKeepTree() {
        return keepTree;
    }

    public void setKeepTree(boolean keepTree) {
        this.keepTree = keepTree;
    }

    public boolean isOnlyLeaf() {
        return onlyLeaf;
    }

    public void setOnlyLeaf(boolean onlyLeaf) {
        this.onlyLeaf = onlyLeaf;
    }
}
