// Stand-in for the host platform: the tree of function permissions of the permission forms: the root
// (root#FIRST), the clouds of the applications (<cloud>#cloud), their applications (<app id>#app), the
// forms of an application's menus (<app id>#<form>); a node's children load when it is expanded.
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.launcher.DataStore;

public class AllFuncPermTreeUtil {
    public static final String ROOT_ID = "root#FIRST";

    protected final TreeView treeView;
    protected final String appNums;
    protected final String permDimType;
    protected final Long dimObjId;
    private Set<String> filterAppIds = new LinkedHashSet<>();

    public AllFuncPermTreeUtil(TreeView treeView, String appNums, String permDimType, Long dimObjId) {
        this.treeView = treeView;
        this.appNums = appNums;
        this.permDimType = permDimType;
        this.dimObjId = dimObjId;
    }

    /** Only these applications (ids) show; none given: those of the form's application numbers. */
    public void setFilterAppIds(Set<String> filterAppIds) {
        this.filterAppIds = filterAppIds;
    }

    /** The root with the clouds of the applications (and, with loadAll, their applications). */
    public TreeNode initTree(boolean loadAll) {
        TreeNode root = new TreeNode(null, ROOT_ID, "全部", true);
        Set<String> clouds = new LinkedHashSet<>();
        apps().forEach(app -> clouds.add(String.valueOf(app.get("bizcloud"))));
        for (String cloud : clouds) {
            TreeNode cloudNode = new TreeNode(ROOT_ID, cloud + "#cloud", cloud, true);
            if (loadAll) {
                cloudNode.addChildren(children(cloudNode.getId()));
            }
            root.addChild(cloudNode);
        }
        return root;
    }

    /** Shows the children of the expanded node: a cloud's applications, an application's forms. */
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        treeView.addNodes(children(String.valueOf(evt.getNodeId())));
    }

    protected List<TreeNode> children(String nodeId) {
        List<TreeNode> children = new ArrayList<>();
        for (Map<String, Object> app : apps()) {
            String appNode = app.get("id") + "#app";
            if (nodeId.equals(app.get("bizcloud") + "#cloud")) {
                children.add(new TreeNode(nodeId, appNode, String.valueOf(app.get("name")), true));
            } else if (nodeId.equals(appNode) && app.get("menus") instanceof List) {
                for (Object menu : (List<?>) app.get("menus")) {
                    String formId = String.valueOf(((Map<?, ?>) menu).get("formId"));
                    children.add(new TreeNode(nodeId, app.get("id") + "#" + formId, formId, false));
                }
            }
        }
        return children;
    }

    private List<Map<String, Object>> apps() {
        Set<String> numbers = appNums == null ? null : new LinkedHashSet<>(List.of(appNums.split(",")));
        return DataStore.find("bos_devportal_bizapp", app -> filterAppIds.isEmpty()
                ? numbers == null || numbers.contains(String.valueOf(app.get("number")))
                : filterAppIds.contains(String.valueOf(app.get("id"))));
    }
}
