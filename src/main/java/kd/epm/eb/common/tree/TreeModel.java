package kd.epm.eb.common.tree;

public class TreeModel {
    private Object root;

    public Object getRoot() {
        return root;
    }
}
