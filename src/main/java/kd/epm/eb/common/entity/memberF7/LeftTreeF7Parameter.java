package kd.epm.eb.common.entity.memberF7;

public class LeftTreeF7Parameter {
    private boolean keepTree;
    private boolean onlyLeaf;

    public void setKeepTree(boolean keepTree) {
        this.keepTree = keepTree;
    }

    public void setOnlyLeaf(boolean onlyLeaf) {
        this.onlyLeaf = onlyLeaf;
    }
}
