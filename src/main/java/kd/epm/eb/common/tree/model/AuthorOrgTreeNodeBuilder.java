package kd.epm.eb.common.tree.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Builds the tree of organisations (bos_org_structure) level by level, for lazy loading. */
public final class AuthorOrgTreeNodeBuilder {

    private static final String ENTITY = "bos_org_structure";
    private static final String FIELDS = "org as id,org.name as name,org.number as number,longnumber,isleaf,parent as parentid";

    private AuthorOrgTreeNodeBuilder() {
    }

    /** The organisations under the parent (0 for the top level), or all of them when the whole tree is loaded; in long number order. */
    public static DynamicObjectCollection getAuthorOrgDynaexcute(Long parentId, boolean fullLoad) {
        QFilter[] filters = fullLoad ? null : new QFilter("parent", "=", parentId == null ? 0L : parentId).toArray();
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, filters);
        rows.sort((a, b) -> String.valueOf(a.getString("longnumber")).compareTo(String.valueOf(b.getString("longnumber"))));
        return rows;
    }

    /** The ancestors of the organisation, the top one first (the organisation itself not included). */
    public static List<Long> getAuthorOrgParentIds(Long orgId) {
        LinkedList<Long> ids = new LinkedList<>();
        Long current = orgId;
        for (int guard = 0; current != null && current != 0L && guard < 100; guard++) {
            DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "parent", new QFilter("org", "=", current).toArray());
            if (row == null) {
                break;
            }
            long parent = row.getLong("parent");
            if (parent == 0L) {
                break;
            }
            ids.addFirst(parent);
            current = parent;
        }
        return ids;
    }

    /**
     * Hangs the organisations of the rows under the node, each under its parent; those whose parent
     * is not among the rows go directly under the node. Returns the node.
     */
    public static AuthorOrgTreeNode getAuthorOrgTreeNodeexcutebrance(AuthorOrgTreeNode node, IFormView view, String formId,
            List<String> permItems, DynamicObjectCollection rows) {
        if (node == null) {
            return null;
        }
        if (node.getChildren() == null) {
            node.setChildren(new ArrayList<>());
        }
        if (rows == null) {
            return node;
        }
        Map<Long, AuthorOrgTreeNode> byId = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            AuthorOrgTreeNode child = new AuthorOrgTreeNode(row.getLong("id"), row.getString("name"), row.getString("number"));
            child.setLongNumber(row.getString("longnumber"));
            child.setIsleaf(row.getBoolean("isleaf"));
            child.setChildren(new ArrayList<>());
            byId.put(child.getId(), child);
        }
        for (DynamicObject row : rows) {
            AuthorOrgTreeNode child = byId.get(row.getLong("id"));
            AuthorOrgTreeNode parent = byId.get(row.getLong("parentid"));
            if (parent == null || parent == child) {
                parent = node;
            }
            child.setParent(parent);
            parent.getChildren().add(child);
        }
        sort(node);
        return node;
    }

    private static void sort(AuthorOrgTreeNode node) {
        if (node.getChildren() == null) {
            return;
        }
        Collections.sort(node.getChildren(), (a, b) -> String.valueOf(((AuthorOrgTreeNode) a).getLongNumber())
                .compareTo(String.valueOf(((AuthorOrgTreeNode) b).getLongNumber())));
        node.getChildren().forEach(c -> sort((AuthorOrgTreeNode) c));
    }
}
