/*
 * Builds the variable tree of a member F7: a fixed root with one leaf per variable of the model's
 * dimension, in number order and narrowed by the parameter's variable filters. For the
 * organisation dimension, when the parameter allows it, a leaf for the current-member system
 * variable is added. MemberTreeBuilder.buildTree calls createTree to put this tree beside the
 * member tree, and hasVar runs the same queries to test whether there is any variable.
 */
package kd.epm.eb.business.tree;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * The variable tree of a member F7: under the variables' node (F7Constant.VAR_TYPE_ID) the
 * variables of the model's dimension (eb_periodvariable, with the parameter's variable filters), and
 * for the organisation dimension, when the parameter offers it, the system variable "current
 * member". Kept in the page cache under {@link #CACHE_KEY}.
 */
public class VarTreeBuilder extends MemberTreeBuilder {
    public static final String CACHE_KEY = "CACHE_F7_TREE_VAR_NODE_DATA";

    private VarTreeBuilder(MemberF7Parameter f7Param, LogStats stats) {
        super(f7Param, stats);
    }

    public static VarTreeBuilder get(MemberF7Parameter f7Param) {
        return new VarTreeBuilder(f7Param, null);
    }

    public static VarTreeBuilder get(MemberF7Parameter f7Param, LogStats stats) {
        return new VarTreeBuilder(f7Param, stats);
    }

    @Override
    public String getCacheTreeKey() {
        // This is the same key buildTree uses to cache the variable root, so reads through this
        // builder find that tree.
        return CACHE_KEY;
    }

    /** Whether the tree has any variable. */
    public boolean hasVar() {
        // The whole tree is built, queries included, just for this test. The system-variable leaf
        // counts too, so an organisation dimension with the system variable shown gives true even
        // when the query returns no rows.
        TreeNode root = createTree();
        return root != null && root.getChildren() != null && !root.getChildren().isEmpty();
    }

    @Override
    public TreeNode createTree() {
        TreeNode root = new TreeNode("", String.valueOf(F7Constant.VAR_TYPE_ID),
                ResManager.loadKDString("变量", "VarTreeBuilder_0", "epm-eb-business"));
        root.setIsOpened(true);
        root.setCheckable(false);
        QFBuilder builder = new QFBuilder("model", "=", f7Param.getModelId());
        builder.add("dimension", "=", f7Param.getDimensionId());
        // A null filter adds nothing, leaving every variable of the model's dimension.
        QFilter varFilter = f7Param.varFilters();
        if (varFilter != null) {
            builder.add(varFilter);
        }
        List<DynamicObject> rows = QueryServiceHelper.query("eb_periodvariable", "id,number,name", builder.toArray(), "number");
        for (DynamicObject row : rows) {
            TreeNode node = new TreeNode(root.getId(), row.getString("id"),
                    text(f7Param.getShowType(), row.getString("number"), row.getString("name")));
            // The long number holds the variable's number, in the same place where member nodes
            // carry their long number.
            node.setLongNumber(row.getString("number"));
            node.setLeaf(true);
            root.addChild(node);
        }
        if (f7Param.isShowSysVar() && SysDimensionEnum.Entity.getNumber().equals(f7Param.getDimensionNumber())) {
            TreeNode current = new TreeNode(root.getId(), String.valueOf(F7Constant.ENTITY_SYSTEM_VAR_ID),
                    ResManager.loadKDString("当前成员", "DynamicTreeBuilder_1", "epm-eb-business"));
            // The long number "@SYS_CUR" marks this leaf as the system variable, in place of a
            // variable's number.
            current.setLongNumber("@SYS_CUR");
            current.setLeaf(true);
            root.addChild(current);
        }
        return root;
    }

    @Override
    protected boolean memberTree() {
        return false;
    }
}
