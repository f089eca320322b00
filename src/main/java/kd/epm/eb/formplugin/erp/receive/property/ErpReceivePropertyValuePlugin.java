/*
 * Shows received custom property values grouped by property. A left tree lists each received
 * property, and the entry lists only the values whose originpropid matches the focused node. The
 * tree is rebuilt on new data and stored gzip-compressed in the page cache under treeCache. That
 * cached copy is read back for node lookup and search. getBizReceiveDataList and
 * getControlledNumbers both take the current property from the tree state's focus id.
 */
package kd.epm.eb.formplugin.erp.receive.property;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.EbReceiveDataService;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.orm.erp.EbErpMappingrelation;
import kd.epm.eb.common.orm.erp.EbReceiveData;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.erp.helper.ErpSearchTreeHelper;
import kd.epm.eb.formplugin.erp.helper.ErpViewHelper;
import kd.epm.eb.formplugin.erp.receive.AbstractErpOtherReceiveListPlugin;

public class ErpReceivePropertyValuePlugin extends AbstractErpOtherReceiveListPlugin implements TreeNodeClickListener, SearchEnterListener {

    @Override
    public void initialize() {
        super.initialize();
        TreeView viewTree = this.getControl("treeviewap");
        viewTree.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search searchMember = this.getControl("searchap");
        searchMember.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The entry is filled through buildLeftTree, which focuses and clicks the first property
        // node.
        buildLeftTree();
    }

    private void buildLeftTree() {
        TreeView treeView = this.getControl("treeviewap");
        treeView.deleteAllNodes();
        getPageCache().remove("treeCache");
        TreeNode root = getLeftTreeNode();
        treeView.updateNode(root);
        treeView.addNode(root);
        treeView.expand(root.getId());
        List<TreeNode> children = root.getChildren();
        // 默认第一个节点
        getPageCache().put("treeCache", NewGzipUtils.compressToBase64(root));
        // getCurrentNodeId reads the focus id from the tree state, not from the click event, so
        // the first property is focused before the simulated click fills the entry.
        if (CollectionUtils.isNotEmpty(children)) {
            TreeNode focusNode = children.get(0);
            ErpViewHelper.focusTreeNode(treeView, focusNode, getPageCache());
            this.treeNodeClick(new TreeNodeEvent(this.getControl("treeviewap"), focusNode.getParentid(), focusNode.getId()));
        } else {
            // With no received properties, existing entry rows are deleted so nothing from an
            // earlier tree stays visible.
            this.getModel().deleteEntryData("entryentity");
        }
    }


    /**
     * 获取左侧树节点
     */
    public TreeNode getLeftTreeNode() {
        // Queries this batch's received custom property records using this plugin's select fields,
        // which include originpropid.
        List<EbReceiveData> propReceiveData = EbReceiveDataService.getInstance().queryEbReceiveDataList(getBatchId(), getTenantString(), BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(), StringUtils.join(getQueryReceiveSelectFields(), ","));
        TreeNode root = new TreeNode(null, "0", ResManager.loadKDString("属性", "ErpReceivePropertyValuePlugin_1", "epm-eb-formplugin", new Object[0]));
        for (EbReceiveData receiveData : propReceiveData) {
            // Each node id is the property's originbizid as text, e.g. 1001 becomes "1001". The
            // filters convert it back with IDUtils.toLong. The root uses "0".
            root.addChild(new TreeNode(root.getId(), String.valueOf(receiveData.getOriginbizidLong()), receiveData.getOrigindatanameString()));
        }
        return root;
    }

    protected String getCurrentNodeId() {
        TreeView treeView = this.getControl("treeviewap");
        return treeView.getTreeState().getFocusNodeId();
    }

    /**
     * 获取当前所点击的树节点
     */
    protected TreeNode getCurrentNode() {
        TreeNode root = getCacheTreeNode();
        // Looks up the focused id in the cached tree with a depth argument of 10, and returns null
        // when no tree is cached.
        return root == null ? null : root.getTreeNode(getCurrentNodeId(), 10);
    }

    /**
     * 获取缓存树节点
     */
    protected TreeNode getCacheTreeNode() {
        String groupNodeCache = getPageCache().get("treeCache");
        if (kd.bos.util.StringUtils.isEmpty(groupNodeCache)) {
            return null;
        }

        return (TreeNode) NewGzipUtils.unCompressFormBase64(groupNodeCache);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String focusNodeId = (String) evt.getNodeId();
        // Records the clicked node id in the page cache before refilling the entry.
        getPageCache().put("currentNodeIdCache", focusNodeId);
        fillEntryData();
    }


    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        TreeNode treeNode = this.getCacheTreeNode();
        TreeView treeView = this.getControl("treeviewap");
        // Search runs over the cached tree and passes a localized "no match found" message.
        ErpSearchTreeHelper.doSearch(this, searchEnterEvent, treeNode, treeView, ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin", new Object[0]));
    }

    /**
     * 获取当前树下的业务数据
     */
    @Override
    public List<EbReceiveData> getBizReceiveDataList() {

        Long currentNodeId = IDUtils.toLong(getCurrentNodeId());
        // Keeps only records whose originpropid equals the focused property, e.g. focus "1001"
        // keeps records with originpropid 1001.
        return super.getBizReceiveDataList().stream().filter(e -> IDUtils.equals(e.getOriginpropidLong(), currentNodeId)).collect(Collectors.toList());
    }
    /**
     * 通过当前属性的映射关系，获取系统内已经存在的属性值编码
     */
    @Override
    public Set<String> getControlledNumbers(List<EbReceiveData> ebReceiveDatas) {

        // Finds this model's mapping rows whose source originbizid is the focused property,
        // selecting only targetbizid.
        List<EbErpMappingrelation> ebErpMappingrelationList = ErpMappingRelationService.getInstance().getEbErpMappingrelationList(getModelId(), BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(),"targetbizid",new QFilter("originbizid", "=", IDUtils.toLong(getCurrentNodeId())));
        if(CollectionUtils.isNotEmpty(ebErpMappingrelationList)){
            // When several mappings exist, only the first row's target property is used.
            Long newPropId = ebErpMappingrelationList.get(0).getTargetbizidLong();
            Set<String> bizNumbers = ebReceiveDatas.stream().map(EbReceiveData::getOrigindatanumberString).collect(Collectors.toSet());
            // Already existing value numbers are looked up under this entity number joined by "_"
            // to the target property id, e.g. entity number + "_2002", limited to the received
            // numbers.
            return ErpMappingRelationService.getInstance().getReceivedNumbers(getEntityNumber() + "_" + newPropId, getModelId(), bizNumbers);
        }
        // When the focused property has no mapping, no received number counts as controlled.
        return Collections.emptySet();
    }
    @Override
    public List<String> getQueryReceiveSelectFields() {
        List<String> fields = super.getQueryReceiveSelectFields();
        // originpropid is needed to filter values by property in getBizReceiveDataList.
        fields.add("originpropid");
        return fields;
    }
    @Override
    public String getEntityNumber() {
        return BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber();
    }
}
