package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.tree.EbTreeNode;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.tree.ITreeNode;
import kd.epm.eb.common.tree.TreeModel;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocal;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationListLocalSmall;
import kd.epm.eb.formplugin.reportscheme.helper.ReportPreparationListHelper;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener,
        TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener,
        TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener,
        EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {

    private TemplateUserQueryResult userTemplatePermDetails = null;
    
    protected ReportPreparationListLocal reportPreparationListLocal;

    private ReportPreparationListLocalSmall reportPreparationListLocalSmall;

    /**
     * 按页获取组织页签下的报表流程ID
     */
    private List<Long> getOrgTabReportProcessIdListByPage(int startPage, int pageSize, Set<Long> filterEntityIds,
                                                          Map<Long, List<Map<String, Long>>> entityRowMap,
                                                          Map<Long, Set<Map<String, Object>>> templateEntityRangeMap) {
        List<Long> reportProcessIdByPage = new ArrayList<Long>(16);
        int rowIndex = -1;
        // Rows are counted across all entities in sort order, so with page 2 and size 20 the page
        // starts at row index 20 and rows 0 to 19 are skipped.
        int startRowIndex = (startPage - 1) * pageSize;

        Map<Long, Integer> orgSeqOfDeep = getOrgSeqOfDeep();

        List<Long> entitySortIds = filterEntityIds.stream().sorted(
                (o1, o2) -> {
                    int seq = -1;
                    Integer orgSeq1 = orgSeqOfDeep.get(o1);
                    Integer orgSeq2 = orgSeqOfDeep.get(o2);
                    if (orgSeq1 == null || orgSeq2 == null) {
                        return seq;
                    }
                    seq = orgSeq1 - orgSeq2;
                    return seq;
                }).collect(Collectors.toList());
        // Shared by every canAddReportProcess call on this page, so repeated range lookups for the
        // same key are done only once per call of this method.
        Map<String, Set<Long>> entityRangeCache = new HashMap<String, Set<Long>>(16);
        for (Long entityId : entitySortIds) {

            List<Map<String, Long>> maps = entityRowMap.get(entityId);
            if (CollectionUtils.isEmpty(maps)) {
                continue;
            }

            // Checked before counting the next entity and again per row, so the loops stop as soon
            // as the page is full.
            if (reportProcessIdByPage.size() == pageSize) {
                break;
            }

            // Jumps to the index of this entity's last row, so an entity whose rows all fall
            // before the page is skipped without walking them. For example, with size 10 on page
            // 2, an entity with 4 rows moves the index from -1 to 3, which is below 10, so it is
            // skipped.
            rowIndex += maps.size();

            if (rowIndex < startRowIndex) {
                continue;
            }

            // The entity reaches into the page, so step back to just before its first row and
            // count its rows one by one.
            rowIndex -= maps.size();

            for (Map<String, Long> map : maps) {
                Long fid = map.get("id");
                Long templateId = map.get("template"); // 模板

                // Each row moves the index whether or not it is kept. Continuing the example, a
                // following entity of 8 rows restarts at 3 and counts 4 to 11, so only its rows at
                // 10 and 11 are checked.
                if (++rowIndex < startRowIndex) {
                    continue;
                }

                if (reportProcessIdByPage.size() == pageSize) {
                    break;
                }

                // A row that fails the range or permission check still uses up its index, so a
                // page can hold fewer than pageSize ids even when later rows exist.
                boolean canAddReportProcess = getReportPreparationListHelper().canAddReportProcess(
                        templateEntityRangeMap,
                        templateId,
                        entityId,
                        getModelCacheHelper(),
                        getSchemeOrgViewId(),
                        entityRangeCache, userTemplatePermDetails);

                if (canAddReportProcess) {
                    reportProcessIdByPage.add(fid);
                }
            }
        }

        return reportProcessIdByPage;
    }

    /**
     * Loads lazily from the page cache so the state survives between requests on the same page. An
     * empty cache entry gives a fresh object, never null.
     */
    public ReportPreparationListLocalSmall getReportPreparationListLocalSmall() {
        if (reportPreparationListLocalSmall == null) {
            String reportPreparation = getPageCache().getBigObject("reportPreparationListLocalSmall");
            if (StringUtils.isNotBlank(reportPreparation)) {
                reportPreparationListLocalSmall = SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocalSmall.class);
            } else {
                reportPreparationListLocalSmall = new ReportPreparationListLocalSmall();
            }
        }
        return reportPreparationListLocalSmall;
    }

    /**
     * Passing null clears both the field and the page cache entry. Any other value is written back
     * as JSON, so changes made to the object are only kept after this setter is called.
     */
    public void setReportPreparationListLocalSmall(ReportPreparationListLocalSmall reportPreparationListLocalSmall) {
        this.reportPreparationListLocalSmall = reportPreparationListLocalSmall;
        if (reportPreparationListLocalSmall == null) {
            getPageCache().removeBigObject("reportPreparationListLocalSmall");
        } else {
            getPageCache().putBigObject("reportPreparationListLocalSmall",
                    SerializationUtils.toJsonString(reportPreparationListLocalSmall));
        }

    }

    public ReportPreparationListLocal getReportPreparationListLocal() {
        if (reportPreparationListLocal == null) {
            String reportPreparation = getPageCache().getBigObject("reportPreparationListLocal");
            if (StringUtils.isNotBlank(reportPreparation)) {
                reportPreparationListLocal = SerializationUtils.fromJsonString(reportPreparation, ReportPreparationListLocal.class);
            } else {
                reportPreparationListLocal = new ReportPreparationListLocal();
            }
        }
        return reportPreparationListLocal;
    }

    public void setReportPreparationListLocal(ReportPreparationListLocal reportPreparationListLocal) {
        this.reportPreparationListLocal = reportPreparationListLocal;

        if (reportPreparationListLocal == null) {
            getPageCache().removeBigObject("reportPreparationListLocal");
        } else {
            getPageCache().putBigObject("reportPreparationListLocal", SerializationUtils.toJsonString(reportPreparationListLocal));
        }
    }

    private void initPageData(boolean reBuildTree, boolean reRebuildCatalogTree) {
        if (reBuildTree) {
            getPageCache().remove("orgtreeleftTreeFocusId");
            getPageCache().remove("templatetreeleftTreeFocusId");
        }
        clearPageCache();
        // Clears field and cache together so the tree and list building below starts from empty
        // state instead of the stored one.
        setReportPreparationListLocal(null);
        setReportPreparationListLocalSmall(null);
        initTreeData();
        if (reBuildTree) {
            buildLeftTree();
        }
        // The catalog tree is rebuilt from the selected organization only on the organization tab.
        if (StringUtils.equals("orgtab", getCurrentTab()) && reRebuildCatalogTree) {
            reBuildTemplateCatalogTreeBySelOrg();
        }
        if (isShowExamineReportList()) {
            showExamineReportListPanel(true);
            treeNodeForExamineReport();
        } else {
            renderRightList();
        }

        // Writes back whatever the tree and list building stored in the two state objects, so the
        // next request can read it from the page cache.
        ReportPreparationListLocal reportPreparationListLocal = getReportPreparationListLocal();
        setReportPreparationListLocal(reportPreparationListLocal);

        ReportPreparationListLocalSmall reportPreparationListLocalSmall = getReportPreparationListLocalSmall();
        setReportPreparationListLocalSmall(reportPreparationListLocalSmall);
    }

    /**
     * Besides the tree caches, this drops only the last selection for the entity dimension and for
     * the current report process. Other "lastselect_" keys stay, unlike removeLastSelectCache,
     * which removes them all.
     */
    private void clearPageCache() {
        getPageCache().remove("hasBuildTemplateTree");
        getPageCache().remove("allCatalog");
        Long reportProcessId = getCurrentReportProcessId();
        getPageCache().remove("openByHyperLink_" + reportProcessId);

        // Keys are collected first and removed in one batch, so the key set is never changed while
        // it is being iterated.
        Set<String> removeKeys = new HashSet<>(16);
        Set<String> cacheKeySet = getPageCache().getAll().keySet();
        for (String key : cacheKeySet) {
            if (key.startsWith("lastselect_")
                         && SysDimensionEnum.Entity.getNumber().equals(key.replace("lastselect_", ""))) {
                removeKeys.add(key);
                continue;
            }
            if (key.equals(reportProcessId + "lastselect_")) {
                removeKeys.add(key);
            }
        }
        getPageCache().batchRemove(new ArrayList<>(removeKeys));
    }

    private void removeLastSelectCache() {
        Set<String> removeKeys = new HashSet<>(16);
        Set<String> cacheKeySet = getPageCache().getAll().keySet();
        for (String key : cacheKeySet) {
            if (key.startsWith("lastselect_")) {
                removeKeys.add(key);
            }
        }
        getPageCache().batchRemove(new ArrayList<>(removeKeys));
    }

    /**
     * View nodes and cached nodes are both cleared before the rebuild, so no stale ids remain in
     * either.
     */
    private void buildTemplateCatalogTree() {
        TreeView treeView = (TreeView) this.getControl("templatecatalogtree");
        treeView.deleteAllNodes();
        deleteAllNodeInCache("templatecatalogtree");
        TreeNode node = buildTemplateCataNodes();
        treeView.updateNode(node);
        treeView.addNode(node);
        treeView.expand(node.getId());
        Map<String, TreeNode> treeNodesCache = new HashMap<>(16);
        cacheAllNode(node, treeNodesCache);
        setTemplateCataLogTreeNodeCacheMap(treeNodesCache);
        cacheTreeNode("templatecatalogtree", node);
        focusLeftTreeNode(treeView, node);
    }

    //目录树构建
    private TreeNode buildTemplateCataNodes() {

        TreeView treeview = (TreeView) this.getControl("templatecatalogtree");

        EbTreeNode catalogRootNode = new EbTreeNode();
        catalogRootNode.setText(ResManager.loadKDString("模板分类", "ReportPreparationListPlugin_3", "epm-eb-formplugin", new Object[0]));

        // With no templates, or no cached catalogs, only a bare root labelled with the catalog
        // title is shown.
        Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();
        if (CollectionUtils.isEmpty(templateIdSet)) {
            return catalogRootNode;
        }
        IPageCache pageCache = this.getPageCache();
        String templatecatalogStr = pageCache.get("templatecatalog");
        // "templatecatalog" holds a Base64 set of catalog ids and is filled on first use. If it is
        // still empty afterwards, there is nothing to build.
        if (StringUtils.isEmpty(templatecatalogStr)) {
            // 缓存模板目录
            cacheTemplateCataLog(templateIdSet);
            templatecatalogStr = pageCache.get("templatecatalog");
        }
        if (StringUtils.isEmpty(templatecatalogStr)) {
            return catalogRootNode;
        }
        String allCatalog = pageCache.get("allCatalog");
        if (StringUtils.isEmpty(allCatalog)) {
           allCatalog = cacheAllTemplateCatalog();
        }
        if (StringUtils.isEmpty(allCatalog)) {
            return catalogRootNode;
        }
        Set<Long> ids = (Set<Long>) SerializationUtils.deSerializeFromBase64(templatecatalogStr);
        Map<Long, Map<String, Object>> allCatalogMap = (Map<Long, Map<String, Object>>) SerializationUtils.deSerializeFromBase64(allCatalog);
        List<DynamicObject> dynamicObjects = new ArrayList<>(10);
        Set<Long> hasBuild = new HashSet<>(16);
        QFilter numberFilter = new QFilter("number", "=", "root");
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        // The model's catalog numbered "root" is loaded directly and goes first. The other
        // catalogs are gathered by walking up from each cached id.
        DynamicObject root = BusinessDataServiceHelper.loadSingleFromCache("eb_templatecatalog",
                "id,name,number,parent,sequence,longnumber,level",
                new QFilter[]{numberFilter, modelFilter});
        dynamicObjects.add(root);
        for (Long id : ids) {
            findAllNeedBuildCatalog(id, allCatalogMap, hasBuild, dynamicObjects);
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>(dynamicObjects);
        // Ordered by level, then by sequence within a level.
        dynamicObjectList.sort((o1, o2) -> {
            int level = o1.getInt("level") - o2.getInt("level");
            if (level == 0) {
                return o1.getInt("sequence") - o2.getInt("sequence");
            }
            return level;
        });

        TemplateCataLogTree childTree = TemplateCataLogTreeBuilder.getCommomTree(dynamicObjectList);
        if (childTree != null) {
            TreeModel treeModel = new TreeModel((ITreeNode) childTree);
            return treeModel.buildEntryTree(treeview);
        }

        return catalogRootNode;
    }

    /**
     * Adds the catalog and then its ancestors. The walk stops at an id missing from the map, such
     * as a top-level parent, or at one already added. hasBuild keeps each catalog to a single
     * entry and ends loops in the parent chain.
     */
    private void findAllNeedBuildCatalog(Long id, Map<Long, Map<String, Object>> allCatalogMap, Set<Long> hasBuild, List<DynamicObject> dynamicObjects) {
        Map<String, Object> map = allCatalogMap.get(id);
        if (map != null && hasBuild.add(id)) {
            DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType("eb_templatecatalog"));
            dynamicObject.set("id", map.get("id"));
            dynamicObject.set("name", map.get("name"));
            dynamicObject.set("number", map.get("number"));
            Object parent = map.get("parent");
            dynamicObject.set("parent", parent);
            dynamicObject.set("sequence", map.get("sequence"));
            dynamicObject.set("longnumber", map.get("longnumber"));
            dynamicObject.set("level", map.get("level"));
            dynamicObjects.add(dynamicObject);

            if (!hasBuild.contains(IDUtils.toLong(parent))) {
                findAllNeedBuildCatalog(IDUtils.toLong(parent), allCatalogMap, hasBuild, dynamicObjects);
            }
        }
    }

    /**
     * Reads every catalog of the model in one query and caches it under "allCatalog".
     * clearPageCache removes that key, so a page reload queries again.
     */
    private String cacheAllTemplateCatalog() {
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templatecatalog",
                "id,name,number,parent,sequence,longnumber,level", new QFilter("model", "=", getModelId()).toArray());
        Map<Long, Map<String, Object>> allCatalogList = new HashMap<>(query.size());
        for (DynamicObject dynamicObject : query) {
            Map<String, Object> map = new HashMap<>(7);
            map.put("id", dynamicObject.get("id"));
            map.put("name", dynamicObject.get("name"));
            String number = dynamicObject.getString("number");
            map.put("number", number);
            map.put("parent", dynamicObject.get("parent"));
            map.put("sequence", dynamicObject.get("sequence"));
            map.put("longnumber", dynamicObject.get("longnumber"));
            map.put("level", dynamicObject.get("level"));
            allCatalogList.put(dynamicObject.getLong("id"), map);
        }
        String allCatalog = SerializationUtils.serializeToBase64(allCatalogList);
        this.getPageCache().put("allCatalog", allCatalog);
        return allCatalog;
    }

    /**
     * 加载模型
     */
    private void initModel() {
        // 加载模型
        DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", this.getModelId(), "id,number,name");
        this.getModel().setValue("model", modelObj.getLong("id"));
        updateModelLables();

        // Whether the examine button shows depends on the model loaded here.
        BgTaskExecuteHelper.hideExamineBtn(this.getView(), getModelId());
    }

    private void buildTemplateTree() {
        TreeView treeView = (TreeView) this.getControl("templatetree");
        treeView.deleteAllNodes();
        deleteAllNodeInCache("templatetab");
        TreeNode catalogRootNode = buildTemplateNodes();
        if (catalogRootNode == null) {
            return;
        }

        treeView.updateNode(catalogRootNode);
        treeView.addNode(catalogRootNode);
        treeView.expand(catalogRootNode.getId());

        // LinkedHashMap keeps the order in which cacheAllNode adds nodes, and the focus loop below
        // depends on that order.
        Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        setTemplateTreeNodesCacheMap(treeNodeMap);
        cacheTreeNode("templatetree", catalogRootNode);

        List<TreeNode> children = catalogRootNode.getChildren();
        if (CollectionUtils.isNotEmpty(children)) {
            // Catalog nodes carry a data map and template nodes carry none. This expands catalogs
            // in order until the first template node, then focuses that node.
            for (Map.Entry<String, TreeNode> entry : treeNodeMap.entrySet()) {
                TreeNode value = entry.getValue();
                Object data = value.getData();
                if (data == null) {
                    focusLeftTreeNode(treeView, value);
                    treeView.expand(value.getId());
                    break;
                }
                treeView.expand(value.getId());
            }
        } else {
            // With no child nodes, the root itself is focused, using a base clone of it.
            treeView.focusNode(TreeNodeUtils.getBaseClone(catalogRootNode));
            treeView.expand(catalogRootNode.getId());
        }

        // Batch import is not offered on the template tab.
        if (getCurrentTab().equals("templatetab")) {
            getView().setEnable(false, "btn_batch_import_data");
            getView().setVisible(false, "btn_batch_import_data");
        }
    }

    private void rebuildTemplateTreeNodeCache() {
        TreeNode catalogRootNode = getTreeNode("templatetree");
        if (catalogRootNode == null) {
            return;
        }

        // Order is not needed here, because this map is only used for lookup by id.
        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        setTemplateTreeNodesCacheMap(treeNodeMap);
    }

    private void rebuildTemplateCataLogTreeNodeCache() {
        TreeNode catalogRootNode = getTreeNode("templatecatalogtree");
        if (catalogRootNode == null) {
            return;
        }

        Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
        cacheAllNode(catalogRootNode, treeNodeMap);
        setTemplateCataLogTreeNodeCacheMap(treeNodeMap);
    }

    /**
     * 构建模板树结构
     */
    private TreeNode buildTemplateNodes() {

        // 构造目录树根节点
        ReportPreparationListHelper reportPreparationListHelper = getReportPreparationListHelper();

        Long modelId = getModelId();

        // The helper's root is kept unless its id is empty. In that case the model catalog
        // numbered "root" with parent "0" replaces it, as handled below.
        TreeNode catalogRootNode = reportPreparationListHelper.getTemplateRootNode(modelId);

        Set<Long> templateIdSet = getReportPreparationListLocal().getTemplateIdSet();
        if (templateIdSet.size() == 0) {
            return catalogRootNode;
        }

        Map<String, TreeNode> catalogMap = new HashMap<>(16);

        // 获取模型下所有模板分类
        QFilter filter = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection templateCatalog = QueryServiceHelper
                .query("eb_templatecatalog", "id,name,number,parent",
                        filter.toArray(), "level,sequence");
        if (templateCatalog == null) {
            return catalogRootNode;
        }
        // The first pass creates every catalog node, so the second pass can link a child to a
        // parent that is listed after it.
        for (DynamicObject catalogObjValue : templateCatalog) {
            Object catalogId = catalogObjValue.get("id");
            String parentId = catalogObjValue.getString("parent");
            String name = catalogObjValue.getString("name");

            EbTreeNode node = new EbTreeNode();
            node.setId(catalogId.toString());
            node.setText(name);
            node.setParentid(parentId);

            catalogMap.put(catalogId.toString(), node);
        }

        //建立目录节点父子关系
        for (DynamicObject catalogObjValue : templateCatalog) {
            Object catalogId = catalogObjValue.get("id");
            String parentId = catalogObjValue.getString("parent");
            String number = catalogObjValue.getString("number");
            TreeNode node = catalogMap.get(catalogId.toString());
            // Every catalog starts with hasTemplate "0". Only catalogs that directly hold a
            // template are set to "1" below.
            Map<String, String> dataMap = new HashMap<>(16);
            dataMap.put("hasTemplate", "0");
            node.setData(dataMap);
            TreeNode parentNode = catalogMap.get(parentId);
            if (StringUtils.equals("root", number)
                    && StringUtils.equals("0", parentId)
                    && StringUtils.isEmpty(catalogRootNode.getId())) {
                catalogRootNode = node;
                // The replacement root gets an empty parent id so it sits at the top of the tree.
                catalogRootNode.setParentid("");
            } else if (parentNode != null) {
                parentNode.addChild(node);
            }
        }

        QFilter filter1 = new QFilter("id", "in", templateIdSet);

        DynamicObjectCollection templateEntity = QueryServiceHelper.query(
                "eb_templateentity", "id,name,number,templatecatalog",
                filter1.toArray(), "number");

        for (DynamicObject templateObj : templateEntity) {
            Object templateId = templateObj.get("id");
            String templatecatalog = templateObj.getString("templatecatalog");

            EbTreeNode node = new EbTreeNode();
            node.setId(templateId.toString());
            node.setText(templateObj.getString("name"));
            node.setParentid(templatecatalog);
            node.setLongNumber(templateObj.getString("number"));

            // A template whose catalog is not among the model's catalogs is attached directly
            // under the root, so it is still shown.
            TreeNode catalogNode = catalogMap.get(templatecatalog);
            if (catalogNode == null) {
                catalogRootNode.addChild(node);
            } else {
                Map<String, String> data = (Map<String, String>) catalogNode.getData();
                data.put("hasTemplate", "1");
                catalogNode.addChild(node);
            }
        }
        // 删除无模板的节点
        List<TreeNode> needToDeleteNodes = new ArrayList<>(16);
        // Every catalog node has a data map by this point, so all of them are checked here, and
        // templateCatalogNodeHasTemp decides which ones to remove.
        for (Map.Entry<String, TreeNode> catalogEntry : catalogMap.entrySet()) {
            TreeNode value = catalogEntry.getValue();
            if (value.getData() == null) {
                continue;
            }
            templateCatalogNodeHasTemp(value, needToDeleteNodes);
        }

        for (TreeNode needToDeleteNode : needToDeleteNodes) {
            String id = needToDeleteNode.getId();
            catalogRootNode.getTreeNode(id, 20);
            // Removal starts from the root, so a catalog at any depth can be deleted.
            catalogRootNode.deleteChildNode(id);
        }

        return catalogRootNode;
    }

}
