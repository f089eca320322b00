/*
 * Builds the custom property tree of a member F7 in one pass: a fixed root, one node per custom
 * property of the model's dimension that cannot be ticked, and under each a leaf per property
 * value, labelled as the show type says. MemberTreeBuilder.buildTree caches and shows whatever
 * createTree returns here.
 */
package kd.epm.eb.business.tree;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.LogStats;

/**
 * The custom property tree of a member F7: under a root node, the custom properties of the
 * model's dimension (eb_customproperty) and under each its values (eb_custompropertyvalue); only
 * the values can be ticked. Kept in the page cache under {@link #CACHE_KEY}.
 */
public class CusPropertyTreeBuilder extends MemberTreeBuilder {
    public static final String CACHE_KEY = "CACHE_TREE_PROPERTY_NODE_DATA";
    private static final String ROOT_ID = "customproperty";

    private CusPropertyTreeBuilder(MemberF7Parameter f7Param, LogStats stats) {
        super(f7Param, stats);
    }

    public static CusPropertyTreeBuilder get(MemberF7Parameter f7Param) {
        return new CusPropertyTreeBuilder(f7Param, null);
    }

    @Override
    public String getCacheTreeKey() {
        return CACHE_KEY;
    }

    @Override
    public TreeNode createTree() {
        // The root is returned even when the dimension has no properties, so buildTree always
        // caches and shows at least this node.
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("自定义属性", "CusPropertyTreeBuilder_0", "epm-eb-business"));
        root.setIsOpened(true);
        root.setCheckable(false);
        DimensionPropertyServiceHelper helper = DimensionPropertyServiceHelper.getInstance();
        for (DynamicObject property : helper.queryDimensionPropertys(f7Param.getModelId(), f7Param.getDimensionId(), "id,number,name")) {
            TreeNode propertyNode = new TreeNode(ROOT_ID, property.getString("id"),
                    text(f7Param.getShowType(), property.getString("number"), property.getString("name")));
            propertyNode.setCheckable(false);
            root.addChild(propertyNode);
            for (DynamicObject value : helper.queryDimensionPropertyValuie(property.getLong("id"), "id,number,name")) {
                // Each value takes the property node's id as its parent id, which is how lookups
                // by id find it under its property.
                TreeNode valueNode = new TreeNode(propertyNode.getId(), value.getString("id"),
                        text(f7Param.getShowType(), value.getString("number"), value.getString("name")));
                valueNode.setLeaf(true);
                propertyNode.addChild(valueNode);
            }
        }
        return root;
    }

    @Override
    protected boolean memberTree() {
        return false;
    }
}
