package kd.epm.eb.common.sonmodel;

/** What a main model shares with its sub models: the tree type kept in t_eb_mainsubmodel_rele and its entity. */
public enum MainSubModelEnum {
    DIMENSION("dimension", "epm_dimension"),
    MEMBER("member", "epm_structofent"),
    TEMPLATE("template", "eb_templateentity"),
    TEMPLATE_CATALOG("templatecatalog", "eb_templatecatalog");

    private final String tree;
    private final String entity;

    MainSubModelEnum(String tree, String entity) {
        this.tree = tree;
        this.entity = entity;
    }

    public String getTree() {
        return tree;
    }

    public String getEntity() {
        return entity;
    }

    public static MainSubModelEnum getEnumByTree(String tree) {
        for (MainSubModelEnum e : values()) {
            if (e.tree.equals(tree)) {
                return e;
            }
        }
        return null;
    }
}
