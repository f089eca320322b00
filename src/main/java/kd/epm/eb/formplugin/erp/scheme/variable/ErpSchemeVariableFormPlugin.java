/*
 * Supplies the variable list for an ERP distribution scheme form. getLeftTreeNode builds the
 * variable tree for the model and keeps only the dimension nodes that belong to the scheme's
 * distributed dimensions and have variables. refreshList fills the "entryentity" grid with the
 * variables of the currently selected tree node. afterCreateNewData empties that grid before the
 * base class sets up a new form.
 */
package kd.epm.eb.formplugin.erp.scheme.variable;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.epm.eb.business.erp.helper.ErpVariableHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.IEntryDataOperator;
import kd.epm.eb.formplugin.erp.scheme.AbstractErpOtherBaseDataFormPlugin;
import kd.epm.eb.formplugin.rulemanage.variable.VariableUtils;

public class ErpSchemeVariableFormPlugin extends AbstractErpOtherBaseDataFormPlugin
        implements TreeNodeClickListener , SearchEnterListener, IEntryDataOperator {


    @Override
    public void afterCreateNewData(EventObject e) {
        // Empties the grid before the base class runs its own new-data handling, so no rows are
        // left over when the tree selection later refills it.
        getModel().deleteEntryData("entryentity");
        super.afterCreateNewData(e);

    }

    @Override
    public TreeNode getLeftTreeNode() {
        TreeNode variableTreeNode = VariableUtils.getVariableTreeNode(getModelId());
        // Turns the scheme's distributed dimension numbers into dimension ids through the model
        // cache, so they can be matched against the ids stored on tree nodes.
        List<Long> dimensionIds = getIModelCacheHelper()
                .getDimensionList(getSchemeContext().getDisDimNumSet().toArray(new String[0]))
                .stream().map(BaseCache::getId).collect(Collectors.toList());
        Set<Long> existVariableDimensionIds = ErpVariableHelper.getExistVariableDimensionIds(getModelId(),dimensionIds);
        // 树节过滤一下
        List<TreeNode> children = variableTreeNode.getChildren();
        // When the root has no children, the tree is returned unchanged. Otherwise a child is kept
        // only if the "dimensionId" in its data map is in the exist set. For example, children for
        // ids 11, 12 and 13 with an exist set of {12} leave only the node for 12.
        if (CollectionUtils.isNotEmpty(children)){
            List<TreeNode> newList = new ArrayList<>(10);
            for (TreeNode child : children) {
                Map<String,Object> data = (Map<String, Object>) child.getData();
                Long dimensionId = IDUtils.toLong(data.get("dimensionId"));
                if (existVariableDimensionIds.contains(dimensionId)){
                    newList.add(child);
                }

            }
            variableTreeNode.setChildren(newList);
        }
        return variableTreeNode;
    }

    @Override
    public void refreshList() {
        // The offset and group type columns are shown only when the current node is a budget
        // period node.
        this.getView().setVisible(VariableUtils.isBudgetPeriod(getModelId(),getCurrentNode()),"offset","grouptype");
        DynamicObjectCollection variables = VariableUtils.getVariableInfo(getModelId(),getCurrentNode());
        // A null result means there is nothing to list, so the grid is cleared rather than
        // reloaded.
        if(variables==null){
            getModel().deleteEntryData("entryentity");
            return;
        }
        // The grid is rebuilt with one row per variable. The callback receives each row's index
        // and copies the fields of the variable at that index into the row.
        reloadEntryData("entryentity", variables.size(), forObject -> {
            DynamicObject varInfo = variables.get(forObject.getForIndex());
            DynamicObject rowObjet= forObject.getForRowObjet();
            rowObjet.set("id",varInfo.getString("id"));
            rowObjet.set("name",varInfo.getString("name"));
            rowObjet.set("number",varInfo.getString("number"));
            rowObjet.set("offset",varInfo.getString("offset"));
            rowObjet.set("description",varInfo.getString("description"));
            // The group type is normalised to two values: "2" stays "2", and anything else,
            // including null, becomes "1".
            rowObjet.set("grouptype", "2".equals(varInfo.getString("grouptype"))?"2":"1");
        });
    }

    @Override
    public boolean isNeedInitTriggerTreeNodeClick(){
        return true;
    }

}
