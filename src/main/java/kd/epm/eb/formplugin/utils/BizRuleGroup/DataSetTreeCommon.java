package kd.epm.eb.formplugin.utils.BizRuleGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The left tree of a model's data sets: its catalogues (eb_datasetcatalog: model, parent, number,
 * name) and, in a data cube's tree, the data sets (eb_dataset: model, catalog, createdate) under
 * their catalogues. Each node's data is a map with its "type" ("catalog" or "dataset"). A single
 * catalogue without a parent is the root; else the catalogues hang under a root of their own (id
 * "0"). The tree is kept Base64-serialized in the page cache under "treelist", the root's id and the
 * focused node's id under the keys set here.
 */
public class DataSetTreeCommon {

    private static final String TREE_CACHE = "treelist";

    private String cache_focusnodeid;
    private String cache_headnodeid;
    private String treeViewctrlName;

    public void setCache_focusnodeid(String cache_focusnodeid) {
        this.cache_focusnodeid = cache_focusnodeid;
    }

    public void setCache_headnodeid(String cache_headnodeid) {
        this.cache_headnodeid = cache_headnodeid;
    }

    public void setTreeViewctrlName(String treeViewctrlName) {
        this.treeViewctrlName = treeViewctrlName;
    }

    /**
     * Builds the tree of the model and shows it in the plug-in's tree control: the node of focusId
     * gets the focus when it is in the tree, else the first data set, else the root.
     */
    public void initTree(String focusId, Long modelId, Boolean isDataCube, AbstractFormPlugin plugin) {
        QFilter byModel = new QFilter("model", "=", modelId);
        List<DynamicObject> catalogs = QueryServiceHelper.query("eb_datasetcatalog", "id,number,name,parent",
                byModel.toArray(), "number");
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject catalog : catalogs) {
            nodes.put(catalog.getString("id"), node(catalog.getString("parent"), catalog.getString("id"), catalog.getString("name"), "catalog"));
        }
        List<TreeNode> tops = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            if (!nodes.containsKey(node.getParentid())) {
                tops.add(node);
            }
        }
        TreeNode root;
        if (tops.size() == 1) {
            root = tops.get(0);
        } else {
            root = node("", "0", ResManager.loadKDString("全部", "DataSetTreeCommon_0", "epm-eb-formplugin"), "catalog");
            tops.forEach(top -> top.setParentid(root.getId()));
        }
        root.setParentid("");
        for (TreeNode node : nodes.values()) {
            TreeNode parent = node == root ? null : nodes.getOrDefault(node.getParentid(), root);
            if (parent != null) {
                parent.addChild(node);
            }
        }
        TreeNode firstDataset = null;
        if (Boolean.TRUE.equals(isDataCube)) {
            for (DynamicObject dataset : QueryServiceHelper.query("eb_dataset", "id,name,catalog", byModel.toArray(), "createdate")) {
                TreeNode parent = nodes.getOrDefault(dataset.getString("catalog"), root);
                TreeNode node = node(parent.getId(), dataset.getString("id"), dataset.getString("name"), "dataset");
                parent.addChild(node);
                firstDataset = firstDataset == null ? node : firstDataset;
            }
        }
        root.setIsOpened(true);
        TreeNode focus = focusId == null ? null : root.getTreeNode(focusId, 20);
        focus = focus != null ? focus : firstDataset != null ? firstDataset : root;

        plugin.getPageCache().put(TREE_CACHE, SerializationUtils.serializeToBase64(root));
        plugin.getPageCache().put(cache_headnodeid, root.getId());
        plugin.getPageCache().put(cache_focusnodeid, focus.getId());
        TreeView treeView = plugin.getView().getControl(treeViewctrlName);
        treeView.deleteAllNodes();
        treeView.addNode(root);
        treeView.expand(root.getId());
        treeView.focusNode(focus);
    }

    private static TreeNode node(String parentId, String id, String text, String type) {
        TreeNode node = new TreeNode(parentId == null ? "" : parentId, id, text);
        Map<String, String> data = new HashMap<>(2);
        data.put("type", type);
        node.setData(data);
        return node;
    }
}
