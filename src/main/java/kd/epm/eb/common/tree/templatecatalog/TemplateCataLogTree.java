package kd.epm.eb.common.tree.templatecatalog;

import java.util.List;

public class TemplateCataLogTree {
    private boolean data;
    private TemplateCataLogTree parent;
    private int seq;
    private Long id;
    private String name;
    private List<TemplateCataLogTree> children;

    public boolean getData() {
        return data;
    }

    public void setData(boolean data) {
        this.data = data;
    }

    public TemplateCataLogTree getParent() {
        return parent;
    }

    public void setParent(TemplateCataLogTree parent) {
        this.parent = parent;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<TemplateCataLogTree> getChildren() {
        return children;
    }
}
