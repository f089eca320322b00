/*
 * Lists examine records tied to the distributed templates, filtered by a group tree on the left.
 * getLeftTreeNode looks up the group ids for the model, business model and templates, then builds
 * the tree. It keeps those ids in the page cache so setFilter can reuse them. setFilter turns the
 * selected node into a set of group ids, then limits the list to the examine ids the helper
 * returns for them. Each page of rows is passed to the helper before it is shown.
 */
package kd.epm.eb.formplugin.erp.scheme.examine;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.erp.helper.ErpExamineHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.erp.scheme.AbstractErpOtherBaseDataFormPlugin;

public class ErpExamineDisListPlugin extends AbstractErpOtherBaseDataFormPlugin
        implements TreeNodeClickListener, SetFilterListener, SearchEnterListener, CreateListDataProviderListener {

    private static final String BILL_LIST = "billlistap";
    /**
     * Page cache key for the Base64-serialized group id set from the last tree build.
     */
    private static final String GROUP_IDS_CACHE = "groupIds";

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin so it can add the examine filter and supply its own data provider
        // for the list.
        BillList billList = this.getControl(BILL_LIST);
        billList.addSetFilterListener(this);
        billList.addCreateListDataProviderListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Set<Long> groupIds = new HashSet<>(16);
        Long selectNodeId = IDUtils.toLong(this.getPageCache().get("currentNodeIdCache"));
        // A node id equal to the business model id marks the root, which stands for every cached
        // group. An empty or removed cache leaves groupIds empty.
        if (selectNodeId.equals(this.getBizModelId())) {
            String groupIdsCache=this.getPageCache().get(GROUP_IDS_CACHE);
            if (StringUtils.isNotEmpty(groupIdsCache)){
                groupIds.addAll((Collection<Long>) SerializationUtils.deSerializeFromBase64(groupIdsCache));
            }
        } else {
            // Any other node narrows the filter to that one group id.
            groupIds.add(selectNodeId);
        }
        Set<Long> examineIds = ErpExamineHelper.getExamineIds(this.getModelId(), groupIds, this.getDisTemplateIds(), this.getSelectedViewMembers());
        // The list shows only rows whose id is in the helper's examine id set.
        e.getQFilters().add(new QFilter("id", "in", examineIds));
    }

    @Override
    public TreeNode getLeftTreeNode() {
        Set<Long> templateIds = this.getDisTemplateIds();
        Set<Long> groupIds = ErpExamineHelper.getGroupIdsByTemplateIds(this.getModelId(),this.getBizModelId(), templateIds);
        // The cache is written only when groups exist, and cleared when this build finds none.
        if (CollectionUtils.isNotEmpty(groupIds)){
            this.getPageCache().put(GROUP_IDS_CACHE, SerializationUtils.serializeToBase64(groupIds));
        } else {
            this.getPageCache().remove(GROUP_IDS_CACHE);
        }
        return ErpExamineHelper.buildGroupNode(this.getBizModelId(), groupIds);
    }

    @Override
    public void refreshList() {
        BillList billList = this.getControl(BILL_LIST);
        // Skips the refresh when the list control is not found on the page.
        if (billList != null) {
            billList.clearSelection();
            billList.refresh();
        }
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection allRows = super.getData(start, limit);
                // Only the rows of the requested page (start, limit) are passed to setRowValue, so
                // each page is filled when it is fetched.
                ErpExamineHelper.setRowValue(ErpExamineDisListPlugin.this.getModelId(), allRows);
                return allRows;
            }
        });
    }
}
