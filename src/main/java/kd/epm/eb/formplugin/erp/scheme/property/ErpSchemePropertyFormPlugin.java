/*
 * Builds a left tree of the model's dimensions that have properties within the business model,
 * under one root node. It lists the properties of the selected dimension in the entry grid.
 * refreshList queries the number and name of each property for the current node id and rebuilds
 * the grid rows from the result.
 */
package kd.epm.eb.formplugin.erp.scheme.property;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.business.erp.helper.ErpPropHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.IEntryDataOperator;
import kd.epm.eb.formplugin.erp.scheme.AbstractErpOtherBaseDataFormPlugin;

public class ErpSchemePropertyFormPlugin extends AbstractErpOtherBaseDataFormPlugin implements IEntryDataOperator {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid rows are emptied before the base class handles new data, so no old rows remain.
        this.getModel().deleteEntryData("entryentity");
        super.afterCreateNewData(e);
    }

    @Override
    public TreeNode getLeftTreeNode() {
        // The root has an empty parent id and id "0". Each dimension node below uses it as its
        // parent.
        TreeNode treeNode = new TreeNode("", "0", ResManager.loadKDString("维度", "ErpSchemePropertyFormPlugin_1", "epm-eb-formplugin"));
        List<Dimension> dimensionList = ModelCacheContext.getOrCreate(this.getModelId()).getDimensionList();
        List<Long> bizModelDimensionIds =
                this.getIModelCacheHelper().getDimensionListByBusModel(this.getBizModelId()).stream().map(BaseCache::getId).collect(Collectors.toList());
        Set<Long> existPropDimensionIds = ErpPropHelper.getExistPropDimensionIds(this.getModelId(), bizModelDimensionIds);
        // Walking the model's full dimension list keeps its order, while the set check keeps only
        // dimensions that have properties in the business model.
        for (Dimension dimension : dimensionList) {
            if (existPropDimensionIds.contains(dimension.getId())) {
                treeNode.addChild(new TreeNode(treeNode.getId(), dimension.getId().toString(), dimension.getName()));
            }
        }
        return treeNode;
    }

    @Override
    public void refreshList() {
        super.refreshList();
        // The current node id is read as the dimension id, and only number and name are fetched.
        DynamicObjectCollection values = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertys(this.getModelId(), IDUtils.toLong(getCurrentNodeId()), "number,name");
        // One grid row is made per queried property. Each callback copies the property at the same
        // index into its row.
        this.reloadEntryData("entryentity", values.size(), forObject -> {
            DynamicObject object = values.get(forObject.getForIndex());
            DynamicObject rowObjet = forObject.getForRowObjet();
            rowObjet.set("number", object.getString("number"));//属性编码
            rowObjet.set("name", object.getString("name"));//属性名称
        });
    }

    @Override
    public boolean isNeedInitTriggerTreeNodeClick() {
        return true;
    }
}
