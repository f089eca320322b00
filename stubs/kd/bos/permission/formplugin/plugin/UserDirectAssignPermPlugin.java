// Stand-in for the host platform: the form that assigns permissions to a user directly: a tree of the
// function permissions (tree_allfunctionperm) and one of the data rules (tree_datarule), whose children
// load when a node is expanded; choosing the user (field "user") shows the function permissions.
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;

public class UserDirectAssignPermPlugin extends AbstractFormPlugin {
    protected PermPageCacheUtil permPageCacheUtil;
    protected TreeView allFuncPermTreeView;
    protected TreeView dataRuleTreeView;
    protected AllFuncPermTreeUtil allFuncPermTreeUtil;
    protected AllFuncPermTreeUtil dataRuleTreeUtil;

    /** The page cache's helper and the two trees. */
    protected void initialVariable() {
        permPageCacheUtil = new PermPageCacheUtil(getPageCache());
        allFuncPermTreeView = getControl("tree_allfunctionperm");
        dataRuleTreeView = getControl("tree_datarule");
    }

    /** An expanded node of either tree loads its children. */
    protected void addListener() {
        allFuncPermTreeView.addTreeNodeQueryListener(evt -> allFuncPermTreeUtil.queryTreeNodeChildren(evt));
        dataRuleTreeView.addTreeNodeQueryListener(evt -> dataRuleTreeUtil.queryTreeNodeChildren(evt));
    }

    /** Keeps the form's parameters (application numbers, permission dimension) in the page cache. */
    protected void initializeDataPermCache() {
        for (String key : new String[] {"FormShowParam_appNum", "FormShowParam_dimension"}) {
            Object value = getView().getFormShowParameter().getCustomParam(key);
            if (value != null && permPageCacheUtil.get(key) == null) {
                permPageCacheUtil.put(key, value.toString());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("user".equals(e.getProperty().getName()) && getModel().getValue("user") != null) {
            initialAllFuncPermTree();
        }
    }

    /** Shows the function permissions of the whole tree. */
    protected void initialAllFuncPermTree() {
        showTreeView("tree_allfunctionperm", allFuncPermTreeUtil.initTree(false));
    }

    /** Shows the tree of the key anew from its root. */
    protected void showTreeView(String key, TreeNode root) {
        TreeView treeView = getControl(key);
        treeView.deleteAllNodes();
        treeView.addNode(root);
    }

    /** The filters of the left entry's rows; the platform's form adds none. */
    protected List<QFilter> getLeftEntryFilter() {
        return new ArrayList<>();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_addnode");
    }
}
