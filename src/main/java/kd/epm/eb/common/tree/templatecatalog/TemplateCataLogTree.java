/*
 * Holds one node of the template catalogue tree. TemplateCataLogTreeBuilder and
 * TreeModel.toTreeModel create nodes, set seq (and data when read back from the page cache), then
 * set the parent and add the node to that parent's child list; TreeModel.cache2page writes number,
 * seq and data back out.
 */
package kd.epm.eb.common.tree.templatecatalog;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.tree.ITreeNode;

/** A template catalogue (or a template hung under one): id, name, number, order among its brothers, and a flag the page uses. */
public class TemplateCataLogTree implements ITreeNode {
    private final Long id;
    private final String name;
    private final String number;
    private int seq;
    private boolean data;
    private TemplateCataLogTree parent;
    /**
     * Final, created empty and without a setter: children are attached only by adding to the list
     * getChildren returns, which callers do after setParent.
     */
    private final List<TemplateCataLogTree> children = new ArrayList<>();

    public TemplateCataLogTree(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean getData() {
        return data;
    }

    public void setData(boolean data) {
        this.data = data;
    }

    @Override
    public TemplateCataLogTree getParent() {
        return parent;
    }

    public void setParent(TemplateCataLogTree parent) {
        this.parent = parent;
    }

    @Override
    public List<TemplateCataLogTree> getChildren() {
        return children;
    }
}
