/*
 * Builds the account tree used by the system import: two queries with the same filter read account
 * type rows and then account rows, each in level then number order. Every row is turned into a
 * TreeNode and put into one map keyed by node id. Type nodes are marked with isType, and top-level
 * accounts are re-parented under their account type, so the types sit above the accounts. Node
 * building and the default property lists come from BaseQuery. getAccountByAllChild cuts a subtree
 * out of an already built node.
 */
package kd.epm.eb.formplugin.importplugin.sysimport;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.utils.ObjectCache;
import kd.epm.eb.common.enums.AccountSystemInportTypeEnum;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.compress.CompressParams;

import org.jetbrains.annotations.NotNull;

public class AccountQuery extends BaseQuery {

    /**
     * 查询科目类型及科目
     */
    public TreeNodeData queryAccount(@NotNull AccountSystemInportTypeEnum typeEnum) {
        QFBuilder builder = new QFBuilder();
        // The filter built here is reused by the second query through builder.toArray().
        builder.add(getAccountFilters());
        ObjectCache cache = new ObjectCache();
        // The type rows have no long number, so an empty literal fills longnumber, and level is
        // read twice, once as dseq.
        String selectFields = "id, '' as longnumber, name, number, parent.id as parentid, level as dseq, isleaf, level";
        String orderBy = "level, number";
        // Insertion order follows the two ordered queries: all type nodes first, then accounts. A
        // node whose id is already present replaces the earlier one in place.
        Map<String, TreeNode> allNodeMap = Maps.newLinkedHashMap();
        // Cleared between the two queries, so each query only skips numbers repeated within
        // itself.
        Set<String> numberSet =  Sets.newLinkedHashSet();
        try (DataSet ds = QueryServiceHelper.queryDataSet("query.Account", typeEnum.getTypeBaseDataKey(), selectFields, builder.toArray(), orderBy)) {
            if(ds !=null ) {
                for (Row row : ds) {
                    // Set.add returns false for a number already seen, so only the first row of
                    // each number becomes a node.
                    if (numberSet.add(row.getString("number"))) {
                        TreeNode node = this.createAccountTypeTreeNode(row, true, cache);
                        allNodeMap.put(node.getId(), node);
                    }
                }
            }
        }
        // accounttype is added here because createAccountTreeNode needs it to re-parent top-level
        // accounts.
        selectFields = "id,longnumber,name,number,parent.id as parentid,level as dseq ,isleaf,level,accounttype";
        numberSet.clear();
        try (DataSet ds = QueryServiceHelper.queryDataSet("AccountSysImport2", typeEnum.getBaseDataKey(), selectFields,
                builder.toArray(), "level, number")) {
            if(ds !=null ) {
                for (Row row : ds) {
                    if(numberSet.add(row.getString("number" ))){
                        TreeNode node = this.createAccountTreeNode(row, true, cache);
                        allNodeMap.put(node.getId(), node);
                    }
                }
            }
        }
        return new TreeNodeData(null, allNodeMap);
    }

    /**
     * 查询父节点下的子节点
     *
     * @param hasSelf 是否包含父节点本身
     */
    public TreeNodeData getAccountByAllChild(TreeNode parent, boolean hasSelf) {
        // A null parent gives null rather than an empty TreeNodeData.
        if (parent == null) {
            return null;
        }
        List<TreeNode> children = TreeNodeUtils.getChildren(parent, hasSelf);
        // hasSelf only decides whether the parent itself is part of the list that is then cloned
        // and wrapped.
        children = TreeNodeUtils.cloneNode(children);
        return new TreeNodeData(children);
    }

    /**
     * 科目树查询过滤条件
     */
    public QFilter[] getAccountFilters() {
        QFBuilder builder = new QFBuilder();
        // Only rows with enable 1 and status C are read by either query in queryAccount.
        builder.add("enable", "=", "1");
        builder.add("status", "=", "C");
        return builder.toArray();
    }

    /**
     * 创建科目类型树节点
     *
     * @param target 是否新节点
     */
    @SuppressWarnings("unchecked")
    protected TreeNode createAccountTypeTreeNode(Row row, boolean target, @NotNull ObjectCache cache) {
        TreeNode node = super.createTreeNode(row, target, cache);
        Map<String, Object> data = (Map<String, Object>) node.getData();
        // Only type nodes carry this key, which is how they are told apart from account nodes in
        // the same map.
        data.put("isType", "1");
        return node;
    }

    /**
     * 创建科目树节点
     *
     * @param target 是否新节点
     */
    @SuppressWarnings("unchecked")
    protected TreeNode createAccountTreeNode(Row row, boolean target, @NotNull ObjectCache cache) {
        TreeNode node = super.createTreeNode(row, target, cache);
        // 一级节点 parentid为0, 赋值accounttype
        String parentId = "0".equals(row.getString("parentid")) ? row.getString("accounttype") : row.getString("parentid");
        node.setParentid(parentId);
        Map<String, Object> data = (Map<String, Object>) node.getData();
        // The base method already copied the row's parentid into the data map, so it is
        // overwritten to keep the map and the node in step.
        data.put("parentid", parentId);
        return node;
    }

    @Override
    public CompressParams getCompressParams(String dimensionNumber) {
        // dimensionNumber is ignored, and the account property list is used for every dimension.
        return CompressParams.asDefault(ACCT_PROPERTIES, COMPRESS_PROPERTIES);
    }
}
