package kd.epm.eb.common.tree.templatecatalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Builds the tree of a model's template catalogues (eb_templatecatalog) from the store. */
public final class TemplateCataLogTreeBuilder {

    static final String ENTITY = "eb_templatecatalog";
    static final String FIELDS = "id,name,number,parent,level,sequence";

    private TemplateCataLogTreeBuilder() {
    }

    /** The model's catalogue tree, its root being the catalogue without a parent; null when the model has none. */
    public static TemplateCataLogTree getTemplateCataTree(Long modelId, String caller) {
        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(ENTITY, FIELDS, new QFilter("model", "=", modelId).toArray()));
        rows.sort((a, b) -> {
            int level = a.getInt("level") - b.getInt("level");
            return level != 0 ? level : a.getInt("sequence") - b.getInt("sequence");
        });
        return getCommomTree(rows);
    }

    /**
     * The tree of the catalogues, given parents before children (by level, then sequence). The
     * first catalogue whose parent is not in the list is the root; others like it hang under the root.
     */
    public static TemplateCataLogTree getCommomTree(List<DynamicObject> rows) {
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        Map<Long, TemplateCataLogTree> nodes = new HashMap<>(rows.size());
        TemplateCataLogTree root = null;
        for (DynamicObject row : rows) {
            TemplateCataLogTree node = new TemplateCataLogTree(row.getLong("id"), row.getString("name"), row.getString("number"));
            node.setSeq(row.getInt("sequence"));
            nodes.put(node.getId(), node);
            TemplateCataLogTree parent = nodes.get(parentId(row));
            if (parent == null && root == null) {
                root = node;
                continue;
            }
            if (parent == null) {
                parent = root;
            }
            node.setParent(parent);
            parent.getChildren().add(node);
        }
        return root;
    }

    private static Long parentId(DynamicObject row) {
        Object parent = row.get("parent");
        if (parent instanceof DynamicObject) {
            return ((DynamicObject) parent).getLong("id");
        }
        if (parent == null || String.valueOf(parent).isEmpty()) {
            return 0L;
        }
        return Long.valueOf(String.valueOf(parent));
    }
}
