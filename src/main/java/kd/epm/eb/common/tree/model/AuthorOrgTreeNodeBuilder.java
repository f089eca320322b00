package kd.epm.eb.common.tree.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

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
     * is not among the rows go directly under the node. Only the organisations on which the user holds
     * one of the permission items of the form (in the view's application), and their ancestors, are
     * hung. Returns the node.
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
        Set<Long> visible = visibleOrgs(view, formId, permItems);
        if (visible != null) {
            rows.removeIf(row -> !visible.contains(row.getLong("id")));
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

    /** The permitted organisations with their ancestors; null when the user holds the items on all of them. */
    private static Set<Long> visibleOrgs(IFormView view, String formId, List<String> permItems) {
        String appId = view == null ? null : view.getFormShowParameter().getAppId();
        Long userId = RequestContext.get().getCurrUserId();
        Set<Long> visible = new HashSet<>();
        for (String permItem : permItems == null || permItems.isEmpty() ? Collections.<String>singletonList(null) : permItems) {
            HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(userId, appId, formId, permItem);
            if (perm.hasAllOrgPerm()) {
                return null;
            }
            for (Long orgId : perm.getHasPermOrgs()) {
                if (visible.add(orgId)) {
                    visible.addAll(getAuthorOrgParentIds(orgId));
                }
            }
        }
        return visible;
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
