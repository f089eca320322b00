/*
 * Loads enabled expense items into one id-keyed node map, then re-links each item under the item
 * whose number is its own minus the last dotted segment. Each node is registered under both its id
 * and its number during the single query. reBuilderParent works on the number map after the query
 * ends. The nodes it changes are the same objects held in the id map, which is returned without a
 * root.
 */
package kd.epm.eb.formplugin.importplugin.sysimport;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.AccountSystemInportTypeEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.TreeNodeUtils;

import org.jetbrains.annotations.NotNull;

public class ExpenseItemQuery extends BaseQuery {

    /**
     * 查询费用项目
     */
    public TreeNodeData queryExpenseItem(@NotNull AccountSystemInportTypeEnum typeEnum) {
        QFBuilder builder = new QFBuilder();
        builder.add(getExpenseItemFilters());
        ObjectCache cache = new ObjectCache();
        // Expense items have no long number here, so an empty literal fills longnumber, and level
        // also serves as dseq.
        String selectFields = "id, '' as longnumber, name, number, parent.id as parentid, level as dseq, isleaf, level";
        String orderBy = "level, number";
        Map<String, TreeNode> allNodeMap = Maps.newLinkedHashMap();
        Map<String, TreeNode> numberNodeMap = Maps.newLinkedHashMap();
        try (DataSet ds = QueryServiceHelper.queryDataSet("query.ExpenseItem", typeEnum.getBaseDataKey(), selectFields, builder.toArray(), orderBy)) {
            if(ds !=null) {
                for (Row row : ds) {
                    TreeNode node = this.createTreeNode(row, true, cache);
                    allNodeMap.put(node.getId(), node);
                    // A repeated number overwrites the earlier entry here, so only the last such
                    // node is re-parented or used as a parent; the id map keeps both.
                    numberNodeMap.put(row.getString("number"), node);
                }
            }
        }
        //修正父节点
        this.reBuilderParent(numberNodeMap);
        return new TreeNodeData(null, allNodeMap);
    }

    /**
     * 查询父节点下的子节点
     *
     * @param hasSelf 是否包含父节点本身
     */
    public TreeNodeData getExpenseItemByAllChild(TreeNode parent, boolean hasSelf) {
        // A null parent gives null. Otherwise the parent's children, plus the parent when hasSelf
        // is true, are cloned and wrapped as a list.
        if (parent == null) {
            return null;
        }
        List<TreeNode> children = TreeNodeUtils.getChildren(parent, hasSelf);
        children = TreeNodeUtils.cloneNode(children);
        return new TreeNodeData(children);
    }

    /**
     * 费用项目查询过滤条件
     */
    public QFilter[] getExpenseItemFilters() {
        QFBuilder builder = new QFBuilder();
        // Only enabled items are loaded; unlike accounts, no status check applies.
        builder.add("enable", "=", "1");
        return builder.toArray();
    }
}
