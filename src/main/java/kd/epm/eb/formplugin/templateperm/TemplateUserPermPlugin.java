/*
 * Lets a user grant template permissions inside one model: templates are picked in a tree, users
 * or user groups in one entry grid, and entity members or properties in another. Saving writes one
 * eb_templateuser_entity record per template, user and entity combination, and a bill list shows
 * the existing records that match the current selection. Every selection change, allocation or
 * deletion goes back through buildAllocatedRecords, which rebuilds the list filter with
 * queryTemplateUserList. State is shared through page cache keys: "model" holds the current model,
 * "treeCacheName" and "treeNodeMapCache" hold the template tree, "search_result" and "hitNodes"
 * hold tree search progress, and "showWay" must be set before records can be deleted. A model must
 * be resolved before any button or toolbar action (except exit and query) is allowed, and the tree
 * is built only after a model is known.
 */
package kd.epm.eb.formplugin.templateperm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.memberperm.handler.TempPermExportHandler;
import kd.epm.eb.business.memberperm.handler.TempPermImportHandler;
import kd.epm.eb.business.templateperm.TemplatePermQueryUtil;
import kd.epm.eb.business.templateperm.TemplatePermUpgradeHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.UserSelectModel;
import kd.epm.eb.common.templateperm.EntityTypeEnum;
import kd.epm.eb.common.templateperm.ShowWayEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.reportscheme.helper.TemplateUserPermHelper;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Implements the listener interfaces itself, so registerListener and initialize can register this
 * one instance on the tree, both entry grids, the model F7, the buttons, the search box and the
 * bill list.
 */
public class TemplateUserPermPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener,
        AfterF7SelectListener, SearchEnterListener, RowClickEventListener, TreeNodeClickListener, TreeNodeCheckListener,
        CreateListColumnsListener, SetFilterListener {

    /**
     * Used only in handleAllocate, to record a failed save before the failure tip is shown.
     */
    private static final Log log = LogFactory.getLog(TemplateUserPermPlugin.class);


    /**
     * Attaches this plugin to the bill list's filter and column events, so setFilter rebuilds the
     * query conditions whenever the list loads data.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList list = this.getControl("billlistap");
        list.addSetFilterListener(this);
        list.addCreateListColumnsListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList list = this.getControl("billlistap");
        // Without a selection there is no real filter yet, so the same model id 0 placeholder that
        // queryTemplateUserList returns for an empty selection is used.
        if (list.getFilter() == null) {
            list.setFilter(new QFilter("modelid", "=", 0L));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Any click or check on a template node changes the selection, so both handlers just
        // refresh the allocated records list.
        TreeView treeView = this.getControl("tree_template");
        treeView.addTreeNodeClickListener((TreeNodeClickListener) this);
        treeView.addTreeNodeCheckListener((TreeNodeCheckListener) this);

        // Selecting rows in either entry grid also changes the list filter, so both grids share
        // entryRowClick.
        EntryGrid entryGrid = this.getControl("entity_user");
        entryGrid.addRowClickListener(this);
        EntryGrid entryGrid1 = this.getControl("entity_entity");
        entryGrid1.addRowClickListener(this);
        // The model field needs both hooks: beforeF7Select limits which models can be picked, and
        // afterF7Select reloads the tree and clears the grids.
        addF7SelectListener(this, new String[]{"model"});
        addAfterF7SelectListener(this, new String[]{"model"});
        addItemClickListeners(new String[]{"toolbarap"});
        // Each of these keys is dispatched in click(); beforeClick runs first and rejects the
        // click while no model can be resolved.
        addClickListeners(new String[]{"btn_allocate_cancel", "btn_allocate", "btn_select_user",
                "btn_select_usergroup", "btn_remove_user", "btn_select_entity", "btn_remove_entity", "searchnext",
                "searchbefore",});
        // Pressing Enter in the search box runs search(), which starts a new tree search; the
        // searchnext and searchbefore buttons then move through its hits.
        Search searchCtro = this.getControl("searchap");
        searchCtro.addEnterListener(this);
    }

    /**
     * Adds a hover tip to the exclude column of the list.
     *
     * @param evt
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs evt) {
        // Only columns that are real ListColumn instances can carry a tip, and only the exclude
        // column gets one; all other columns pass through unchanged.
        if (evt.getListColumns() != null) {
            List<IListColumn> cs = evt.getListColumns();
            for (IListColumn c : cs) {
                if ("entity_exclude".equals(c.getListFieldKey())) {
                    if (c instanceof ListColumn) {
                        Tips tips = getCtrlTip(c.getListFieldKey());
                        ((ListColumn) c).setCtlTips(tips);
                    }
                }
            }
            // The same list, with the tip set on the exclude column, is handed back so the changed
            // column takes effect.
            evt.setListColumns(cs);
        }
    }

    /**
     * Applies the current selection as list filter and hides the property and exclude columns
     * when no matching record uses them.
     *
     * @param evt
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        // Adds the filter for the current template, user and entity selection; a null filter falls
        // back to the model id 0 placeholder.
        QFilter filter = queryTemplateUserList();
        if (filter == null) {
            evt.addCustomQFilter(new QFilter("modelid", "=", 0L));
        } else {
            evt.addCustomQFilter(filter);
        }
        boolean containProperty = false;
        boolean containExclude = false;
        // The probe queries combine the custom filters with the platform's own filters, so they
        // see the same records the list will show.
        List<QFilter> cusFilters = new ArrayList<>(evt.getCustomQFilters());
        if (evt.getQFilters() != null) {
            cusFilters.addAll(evt.getQFilters());
        }

        // Temporarily adds an entity type condition; the query fetches at most one id, because it
        // only needs to know whether any matching record uses a property.
        cusFilters.add(new QFilter("entitytype", "=", EntityTypeEnum.DEFINED_PROPERTY.getCode()));
        try (DataSet ds = QueryServiceHelper.queryDataSet("containProperty", "eb_templateuser_entity", "id",
                cusFilters.toArray(new QFilter[0]), null, 1)) {
            containProperty = ds != null && ds.hasNext();
        }

        // Swaps the property condition (always the last element) for the exclude condition, so the
        // second probe keeps every other filter unchanged.
        cusFilters.remove(cusFilters.size() - 1);
        cusFilters.add(new QFilter("entity_exclude", "=", '1'));
        try (DataSet ds1 = QueryServiceHelper.queryDataSet("containExclude", "eb_templateuser_entity", "id",
                cusFilters.toArray(new QFilter[0]), null, 1)) {
            containExclude = ds1 != null && ds1.hasNext();
        }

        BillList list = this.getControl("billlistap");
        // Hides the property and exclude columns when no matching record uses them. This loop only
        // ever sets visible to 0, so a column is never switched back on here.
        for (Map<String, Object> c : list.getListFieldsControlColumns()) {
            if (!containProperty && "entitytype".equals(c.get("listFieldKey"))) {
                c.put("visible", 0);
            }
            if (!containExclude && "entity_exclude".equals(c.get("listFieldKey"))) {
                c.put("visible", 0);
            }
        }
    }

    /**
     * Builds a hover text tip for the given column key. Only entity_exclude has a text, so any
     * other key yields null and createListColumns leaves that column without a tip.
     */
    private Tips getCtrlTip(String controlKey) {
        LocaleString content = null;
        if ("entity_exclude".equals(controlKey)) {
            content = new LocaleString(
                    ResManager.loadKDString("\u79fb\u9664\u4e3a\u201c\u662f\u201d\uff0c\u8868\u793a\u5bf9\u5e94\u7684\u7ec4\u7ec7\u8303\u56f4\u548c\u6a21\u677f\u8bb0\u5f55\u65e0\u6743\u3002",
                            "TemplateUserPermPlugin_29", "epm-eb-formplugin", new Object[0]));
        }

        if (content == null) {
            return null;
        }

        Tips tips = new Tips();
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setContent(content);
        return tips;
    }

    /**
     * Only the model field registers this listener, so a confirmed model pick always leads to
     * handleModelPropertyChange.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        String name = ((BasedataEdit) afterF7SelectEvent.getSource()).getFieldKey();
        if ("model".equals(name)) {
            handleModelPropertyChange();
        }
    }

    /**
     * Turns off the base class's model check hook; instead, beforeClick and beforeItemClick
     * require a model through getModelId.
     */
    @Override
    public boolean isCheckModel() {
        return false;
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        // An empty search text does not clear the earlier search; it only shows a tip.
        if (StringUtils.isNotEmpty(text)) {
            searchTemplate(text);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u7f16\u7801\u6216\u540d\u79f0\u540e\u6309\u56de\u8f66\u952e\u3002",
                    "TemplateUserPermPlugin_4", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Fired by both entry grids; the row selection feeds queryTemplateUserList, so the list is
     * refiltered.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        buildAllocatedRecords();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Exit and query skip both the model check and the base class handler; every other toolbar
        // item needs a resolvable model.
        if (!StringUtils.equalsIgnoreCase(itemKey, "btn_exit") && !StringUtils.equals(itemKey, "btn_query")) {
            Long modelIdStr = getModelId();
            // Throwing KDBizException aborts the item click and shows the message.
            if (IDUtils.isEmptyLong(modelIdStr)) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f53\u7cfb\u3002",
                        "TemplateUserPermPlugin_16", "epm-eb-formplugin", new Object[0]));
            }
            super.beforeItemClick(evt);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Import and export are handed to their handlers; the import page's result comes back
        // through closedCallBack under IMPORTPERM.
        if ("btn_query".equals(key)) {
            showTemplateQueryForm();
        } else if ("btn_import".equals(key)) {
            new TempPermImportHandler().openImportPage(getView(), this);
        } else if ("btn_export".equals(key)) {
            new TempPermExportHandler().execute(getView());
        }
    }

    /**
     * Opens the template permission query report in a new tab.
     */
    private void showTemplateQueryForm() {
        // The report receives the current model id as its "model" custom parameter and opens as a
        // new main tab through XKMerge.
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("model", this.getModelId());
        reportShowParameter.setCaption(ResManager.loadKDString("\u6a21\u677f\u6743\u9650\u67e5\u8be2", "TemplateUserPermPlugin_21",
                "epm-eb-formplugin", new Object[0]));
        reportShowParameter.setCustomParams(paramMap);
        reportShowParameter.setFormId("eb_usertemplatereport");
        XKMerge.setMainNewTabPage(this.getView(), reportShowParameter, getBizAppId());
        this.getView().showForm(reportShowParameter);
        // Records the query in the operation log under the view operation.
        writeLog("view", new MultiLangEnumBridge("\u67e5\u8be2", "TemplateUserPermPlugin_28", "epm-eb-formplugin"),
                new MultiLangEnumBridge("\u6a21\u677f\u6743\u9650\u67e5\u8be2", "TemplateUserPermPlugin_21", "epm-eb-formplugin"));
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        buildAllocatedRecords();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        buildAllocatedRecords();
    }

    /**
     * Applies to every button registered in registerListener, including the search navigation
     * buttons: with no resolvable model, the click is aborted by the exception.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Long modelIdStr = getModelId();
        if (IDUtils.isEmptyLong(modelIdStr)) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f53\u7cfb\u3002",
                    "TemplateUserPermPlugin_16", "epm-eb-formplugin", new Object[0]));
        }
        super.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_allocate_cancel":
                handleAllocateCancel();
                break;
            case "btn_select_usergroup":
                handleSelectUserGroup();
                break;
            case "btn_select_user":
                handleSelectUser();
                break;
            case "btn_remove_user":
                handleRemoveUser();
                break;
            case "searchbefore":
                searchNext(-1);
                break;
            case "searchnext":
                searchNext(1);
                break;
            case "btn_select_entity":
                handleSelectEntity();
                break;
            case "btn_remove_entity":
                handleRemoveEntity();
                break;
            // Any failure during allocation, checked or not, is rethrown as KDBizException whose
            // message is the full text produced by ThrowableHelper.
            case "btn_allocate":
                try {
                    handleAllocate();
                } catch (Exception exception) {
                    throw new KDBizException(ThrowableHelper.toString(exception));
                }
                break;
            default:

        }
    }

    /**
     * Searches the template tree by text and selects the first hit.
     *
     * @param text
     */
    private void searchTemplate(String text) {
        // Searches the cached root node built by initLeftTree, not the control; before any tree is
        // built there is nothing to search and the method returns quietly.
        TreeView treeView = this.getControl("tree_template");
        TreeNode root = getCache("treeCacheName", TreeNode.class);
        if (root == null) {
            return;
        }
        List<TreeNode> hitNode = new ArrayList<>(16);
        root.getTreeNodeListByText(hitNode, text, 999);
        // the root node has an empty id and is never a valid hit
        TreeNode exceptNode = null;
        for (TreeNode treeNode : hitNode) {
            String id = treeNode.getId();
            if (StringUtils.isEmpty(id)) {
                exceptNode = treeNode;
                break;
            }
        }
        if (exceptNode != null) {
            hitNode.remove(exceptNode);
        }
        SearchResult result = null;
        // Hits of an earlier search stored under hitNodes are unchecked first, so only the current
        // hit stays checked.
        if (hitNode.size() > 0) {
            // clear the hits of the previous search
            List<Map<String, String>> hitNodesCache = getCache("hitNodes", ArrayList.class);
            if (CollectionUtils.isNotEmpty(hitNodesCache)) {
                for (Map<String, String> node : hitNodesCache) {
                    treeView.uncheckNode(node.get("id"));
                }
            }
            // SearchResult holds the ordered hits; next(1) moves to the first hit, which is
            // checked, expanded and focused.
            result = new SearchResult(hitNode);
            TreeNode next = result.next(1);
            List<TreeNode> children = next.getChildren();
            // The leaf flag is recomputed from the live children before checking, so a catalog hit
            // is shown as a parent node.
            next.setLeaf(children == null || children.size() == 0);
            treeView.checkNode(next);
            // If the node map cache is missing, the method returns here, so neither the hits nor
            // the search result are cached for the navigation buttons.
            Map<String, String> treeNodeMap = getCache("treeNodeMapCache", HashMap.class);
            if (treeNodeMap == null) {
                return;
            }
            expandSearchTreeNode(treeView, next, treeNodeMap);
            treeView.treeNodeCheck(next.getParentid(), next.getId(), true);
            treeView.focusNode(next);
            // Stored so the next search can uncheck these hits.
            putCache("hitNodes", hitNode);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("\u672a\u627e\u5230\u76f8\u5173\u8282\u70b9\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u540d\u79f0\u540e\u91cd\u65b0\u641c\u7d22\u3002",
                    "TemplateUserPermPlugin_5", "epm-eb-formplugin", new Object[0]));
        }

        // With no hits the stored search result is cleared, so searchNext reports that nothing has
        // been searched instead of stepping through stale hits.
        if (result == null) {
            getPageCache().remove("search_result");
        }
        getPageCache().put("search_result", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
    }

    /**
     * Expands the node and all its ancestors.
     *
     * @param treeView
     * @param node
     */
    private void expandSearchTreeNode(final TreeView treeView, final TreeNode node,
                                      Map<String, String> treeNodeMap) {
        if (node == null || treeView == null) {
            return;
        }
        if (StringUtils.isEmpty(node.getParentid())) {
            return;
        }
        String parentId = node.getParentid();
        treeView.expand(node.getId());
        TreeNode parentNode = SerializationUtils.fromJsonString(treeNodeMap.get(parentId), TreeNode.class);
        treeView.expand(parentNode.getId());
        expandSearchTreeNode(treeView, parentNode, treeNodeMap);
    }

    /**
     * Moves to the next (i > 0) or previous (i < 0) search hit.
     *
     * @param i
     */
    private void searchNext(int i) {
        IPageCache pageCache = this.getPageCache();
        String searchResultCache = pageCache.get("search_result");
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            // A null next means the cursor is already at the last hit (i > 0) or at the first hit
            // (i < 0); the position is not saved in that case.
            TreeNode next = result.next(i);
            TreeView tree = this.getControl("tree_template");
            if (next == null) {
                if (i > 0) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("\u9009\u4e2d\u7684\u662f\u6700\u540e\u4e00\u884c\u5185\u5bb9\u3002",
                                    "TemplateUserPermPlugin_6", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("\u9009\u4e2d\u7684\u662f\u7b2c\u4e00\u884c\u5185\u5bb9\u3002",
                                    "TemplateUserPermPlugin_7", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                // The hit that pre(i) reports is unchecked, so the earlier position does not stay
                // checked next to the new one.
                TreeNode pre = result.pre(i);
                if (pre != null) {
                    tree.uncheckNode(pre.getId());
                }
                List<TreeNode> children = next.getChildren();
                next.setLeaf(children == null || children.size() == 0);
                tree.checkNode(next);
                Map<String, String> treeNodeMap = getCache("treeNodeMapCache", HashMap.class);
                if (treeNodeMap == null) {
                    return;
                }
                expandSearchTreeNode(tree, next, treeNodeMap);
                // Unlike searchTemplate, this fires a node click, so the treeNodeClick handler
                // refreshes the allocated list for the new hit.
                tree.treeNodeClick(next.getParentid(), next.getId());
                tree.focusNode(next);
                // The cache holds a serialized copy, so the moved cursor must be written back or
                // the next press would repeat the same step.
                pageCache.put("search_result", ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("\u8bf7\u641c\u7d22\u9700\u8981\u7684\u5185\u5bb9\u3002", "TemplateUserPermPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Deletes the selected user rows. If any rows remain, the first one is selected and clicked so
     * the grid has a current row, and the list is then refiltered for the reduced selection.
     */
    private void handleRemoveUser() {
        EntryGrid userEntity = this.getControl("entity_user");
        int[] selectedRows = userEntity.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u79fb\u9664\u7684\u7528\u6237\u7ec4\u6216\u7528\u6237\u8bb0\u5f55\u3002",
                            "TemplateUserPermPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getModel().deleteEntryRows("entity_user", selectedRows);
        this.getView().updateView("entity_user");
        int currentUserCount = this.getModel().getEntryRowCount("entity_user");
        if (currentUserCount > 0) {
            userEntity.selectRows(0);
            userEntity.entryRowClick(0);
        }
        buildAllocatedRecords();
    }

    /**
     * A null return value (a closed or cancelled dialog) changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
        if (backData == null) {
            return;
        }

        // The action ids match the CloseCallBack keys given in showUserOrGroupForm and
        // handleSelectEntity; IMPORTPERM is handed to handlePermImportBack without refreshing the
        // list.
        switch (actionKey) {
            case "addBaseUser":
            case "addBaseUserGroup":
                handleUserClosedCallBack(actionKey, backData);
                buildAllocatedRecords();
                break;
            case "select_entity":
                handleEntityClosedCallBack(backData);
                buildAllocatedRecords();
                break;
            case "IMPORTPERM":
                handlePermImportBack(backData);
                break;
            default:
                break;
        }
    }

    private void handlePermImportBack(Object backData) {
    }

    /**
     * Adds the entities returned by the member F7, skipping those already in the entry.
     *
     * @param backData
     */
    private void handleEntityClosedCallBack(Object backData) {
        DynamicObjectCollection selectedRows = (DynamicObjectCollection) backData;
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entity_entity");
        Set<String> selectEntitySigns = new HashSet<>(16);
        // The column visibility flags start from the rows already present, so fillOrgEntryEntity
        // keeps a column visible when an old row needs it even if no new row does.
        boolean containProperty = false;
        boolean containExclude = false;
        for (DynamicObject object : entity) {
            String type = object.getString("entitytype");
            Long entityId = object.getLong("selectentity_id");
            Long viewGroupId = object.getLong("viewgroup_id");
            selectEntitySigns.add(String.format("%d_%d", entityId, viewGroupId));
            if (EntityTypeEnum.DEFINED_PROPERTY.getCode().equals(type)) {
                containProperty = true;
            }
            if (object.getBoolean("isexclude")) {
                containExclude = true;
            }
        }
        Long modelId = getModelId();
        Map<Long, Long> viewGroupIdOfView = TemplatePermQueryUtil.getViewToViewGroupMap(modelId);
        boolean remove = selectedRows.removeIf(e ->
                selectEntitySigns.contains(String.format("%d_%d", e.getLong("mid"),
                        viewGroupIdOfView.get(e.getLong("viewid"))))
        );
        if (remove) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u5df2\u81ea\u52a8\u8df3\u8fc7\u5df2\u9009\u62e9\u7684\u7ec4\u7ec7\u3002",
                            "TemplateUserPermPlugin_30", "epm-eb-formplugin", new Object[0]));
            // When every returned row was a duplicate there is nothing to append, and only the tip
            // remains.
            if (selectedRows.isEmpty()) {
                return;
            }
        }

        EntryGrid entryGrid = this.getControl("entity_entity");
        // The current selection is read before new rows are created, so setDefaultSelectRows can
        // keep it and add the new rows to it.
        int[] selectRows = entryGrid.getSelectRows();
        int counts = entity.size();
        fillOrgEntryEntity(selectedRows, containProperty, containExclude, viewGroupIdOfView);
        // counts is taken before fillOrgEntryEntity runs, because the collection is the live
        // entry and would otherwise already include the new rows.
        setDefaultSelectRows(selectedRows.size(), counts, "entity_entity", selectRows);
    }

    /**
     * Appends the selected entities or properties to the entity entry.
     *
     * @param dynamicObjects
     */
    private void fillOrgEntryEntity(DynamicObjectCollection dynamicObjects, boolean containProperty,
                                    boolean containExclude, Map<Long, Long> viewGroupIdOfView) {
        Set<Long> entityIds = new HashSet<>(16);
        Set<Long> viewIds = new HashSet<>(16);
        Set<Long> viewGroupIds = new HashSet<>(16);
        dynamicObjects.forEach(e -> {
            entityIds.add(e.getLong("mid"));
            viewIds.add(e.getLong("viewid"));
            viewGroupIds.add(viewGroupIdOfView.get(e.getLong("viewid")));
        });
        // Both the entity map and the property map are loaded with the same id set, because a mid
        // can be either kind; getType decides which map a row reads from.
        Map<Object, DynamicObject> entityMap = BusinessDataServiceHelper.loadFromCache(
                SysDimensionEnum.Entity.getMemberTreemodel(), "id,number,name", new QFilter("id", "in", entityIds)
                        .toArray());
        Map<Object, DynamicObject> propertyMap = BusinessDataServiceHelper.loadFromCache("eb_custompropertyvalue"
                , "id,number,name", new QFilter("id", "in", entityIds).toArray());
        Map<Object, DynamicObject> viewMap = BusinessDataServiceHelper.loadFromCache("eb_dimensionview",
                "id,number,name", new QFilter("id", "in", viewIds).toArray());
        Map<Object, DynamicObject> viewGroupMap = BusinessDataServiceHelper.loadFromCache("eb_dimensionview_group",
                "id,number,name", new QFilter("id", "in", viewGroupIds).toArray());
        this.getModel().getDataEntity(true);
        // All new rows are created in one batch, and their values are set between beginInit and
        // endInit; the single updateView afterwards pushes them to the grid.
        this.getModel().beginInit();
        // index[i] is the entry row index created for the i-th selected object.
        int[] index = this.getModel().batchCreateNewEntryRow("entity_entity", dynamicObjects.size());
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject selectedRow = dynamicObjects.get(i);

            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entity_entity", index[i]);
            EntityTypeEnum type = getType(selectedRow);
            Long mid = selectedRow.getLong("mid");
            Long viewId = selectedRow.getLong("viewid");
            Long viewGroupId = viewGroupIdOfView.get(viewId);
            Object entity = EntityTypeEnum.DEFINED_PROPERTY == type ?
                    propertyMap.get(mid) : entityMap.get(mid);
            if (EntityTypeEnum.DEFINED_PROPERTY == type) {
                containProperty = true;
            }
            if (selectedRow.getBoolean("exclude")) {
                containExclude = true;
            }
            rowEntity.set("entitytype", type.getCode());
            rowEntity.set("selectentity", entity);
            rowEntity.set("selectentityrange", selectedRow.getString("scope"));
            rowEntity.set("isexclude", selectedRow.getString("exclude"));
            rowEntity.set("view", viewMap.get(viewId));
            rowEntity.set("viewgroup", viewGroupMap.get(viewGroupId));
        }
        this.getModel().endInit();
        this.getView().updateView("entity_entity");
        // The flags may have been raised by new rows, so the property and exclude columns are
        // shown when any row, old or new, uses them.
        this.getView().setVisible(containProperty, "entitytype");
        this.getView().setVisible(containExclude, "isexclude");
    }

    /**
     * Only the custom property category maps to DEFINED_PROPERTY; any other value, including a
     * missing type, counts as a plain entity member.
     */
    private EntityTypeEnum getType(DynamicObject selectedRow) {
        String type = selectedRow.getString("type");
        if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
            return EntityTypeEnum.DEFINED_PROPERTY;
        } else {
            return EntityTypeEnum.ENTITY;
        }
    }

    /**
     * Builds the filter of the allocated records list from the selected templates, users and entities.
     *
     * @return
     */
    private QFilter queryTemplateUserList() {
        List<Map<String, Object>> selectedTemplate = getSelectedTemplate();
        List<DynamicObject> selectedUser = getSelectedUser();
        List<DynamicObject> selectedEntity = getSelectedEntity();
        List<Long> templateIds = new ArrayList<>(16);
        List<Long> userIds = new ArrayList<>(16);
        Map<Long, Set<Long>> viewGroupEntityIdsMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(selectedTemplate) && CollectionUtils.isEmpty(selectedUser)
                && CollectionUtils.isEmpty(selectedEntity)) {
            QFilter filter = new QFilter("modelid", "=", 0L);
            return filter;
        }
        for (Map<String, Object> stringObjectMap : selectedTemplate) {
            templateIds.add(Convert.toLong(stringObjectMap.get("id")));
        }

        for (DynamicObject dynamicObject : selectedUser) {
            userIds.add(dynamicObject.getLong("selectuser_id"));
        }

        for (DynamicObject dynamicObject : selectedEntity) {
            long entityId = dynamicObject.getLong("selectentity_id");
            long viewGroupId = dynamicObject.getLong("viewgroup_id");
            Set<Long> entityIds = viewGroupEntityIdsMap.computeIfAbsent(viewGroupId, e -> new HashSet<>(16));
            entityIds.add(entityId);
        }

        QFilter filter = new QFilter("modelid", "=", getModelId());
        if (CollectionUtils.isNotEmpty(templateIds)) {
            // A template matches either templateid or applytemplate; buildEntryRecord fills both
            // for apply templates.
            filter.and(
                    new QFilter("templateid", "in", templateIds).or("applytemplate", "in", templateIds));
        }
        if (CollectionUtils.isNotEmpty(userIds)) {
            filter.and("userid", "in", userIds);
        }
        // Entity ids and view groups become two independent "in" conditions. With selections (100,
        // group 7) and (200, group 8), a record with entity 100 in group 8 also matches.
        if (viewGroupEntityIdsMap.size() > 0) {
            Set<Long> entityIds = new HashSet<>(16);
            viewGroupEntityIdsMap.values().forEach(entityIds::addAll);
            filter.and("entityid", "in", entityIds).and("viewgroup", "in", viewGroupEntityIdsMap.keySet());
        }

        return filter;
    }

    /**
     * Appends the users or user groups returned by the list form to the user entry.
     *
     * @param actionKey
     * @param backData
     */
    private void handleUserClosedCallBack(String actionKey, Object backData) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) backData;
        List<Object> selectIds = new ArrayList<>(16);
        selectedRows.forEach(row -> selectIds.add(row.getPrimaryKeyValue()));
        IDataModel dataModel = this.getModel();
        String userType = UserTypeEnum.USER.getCode();
        if ("addBaseUserGroup".equals(actionKey)) {
            userType = UserTypeEnum.USERGROUP.getCode();
        }
        int counts = dataModel.getEntryRowCount("entity_user");
        dataModel.batchCreateNewEntryRow("entity_user", selectIds.size());
        for (int i = counts; i < counts + selectIds.size(); i++) {
            this.getModel().setValue("usertype", userType, i);
            this.getModel().setValue("selectuser", selectIds.get(i - counts), i);
        }
        EntryGrid entryGrid = this.getControl("entity_user");
        setDefaultSelectRows(selectIds.size(), counts, "entity_user", entryGrid.getSelectRows());
    }

    /**
     * Selects the newly added rows together with the rows selected before.
     */
    private void setDefaultSelectRows(int size, int counts, String entryKey, int[] selectRows) {
        List<Integer> toSelects = new ArrayList<>(10);
        for (int i = 0; i < size; i++) {
            toSelects.add(counts + i);
        }
        for (int selectRow : selectRows) {
            toSelects.add(selectRow);
        }
        toSelects.sort(Comparator.comparingInt(Integer::intValue));
        int[] rowIndex = toSelects.stream().mapToInt(Integer::intValue).toArray();
        if (rowIndex.length > 0) {
            EntryGrid entryGrid = this.getControl(entryKey);
            entryGrid.selectRows(rowIndex, rowIndex[0]);
        }
    }

    private void handleSelectUser() {
        showUserOrGroupForm(UserTypeEnum.USER.getCode(), "addBaseUser");
    }

    private void handleSelectUserGroup() {
        showUserOrGroupForm(UserTypeEnum.USERGROUP.getCode(), "addBaseUserGroup");
    }

    /**
     * Opens the user or user group list, excluding already added and admin entries.
     *
     * @param entityType
     */
    private void showUserOrGroupForm(String entityType, String callBackKey) {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityType, true);
        addUserAndGroupFilter(entityType, listShowParameter);
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("enable", "=", "1"));
        listShowParameter.setCloseCallBack(new CloseCallBack(this, callBackKey));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Opens the entity member F7 with custom properties, exclude and views enabled.
     */
    private void handleSelectEntity() {
        Long modelId = getModelId();
        MemberF7Parameter f8Param = NewF7Utils.multipleF8(modelId,
                NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), DynamicObject.class.getName());
        f8Param.setShowCustomProperty(true);
        f8Param.setReturnAllData(true);
        f8Param.setShowExclude(true);
        f8Param.setEnableView(true);

        f8Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
        f8Param.setLoadDefaultBusModel(false);

        List<Long> entityViewIds = getIModelCacheHelper().getDimension(SysDimensionEnum.Entity.getNumber())
                .getViewList();
        if (entityViewIds.size() > 0) {
            f8Param.setViewId(entityViewIds.get(0));
        }
        f8Param.setCusRange(Arrays.asList(RangeEnum.ONLY.getIndStr(), RangeEnum.DIRECTSUB_EXCLUDE.getIndStr(),
                RangeEnum.DIRECTSUB.getIndStr(), RangeEnum.ALL_EXCLUDE.getIndStr(), RangeEnum.ALL.getIndStr(),
                RangeEnum.ALL_DETAIL.getIndStr(), RangeEnum.ALL_NOTDETAIL.getIndStr()));
        f8Param.setDefRangeValue(RangeEnum.ONLY);

        NewF7Utils.openF8(this.getView(), f8Param, new CloseCallBack(this, "select_entity"));
    }

    private void handleRemoveEntity() {
        EntryGrid entityEntry = this.getControl("entity_entity");
        int[] selectedRows = entityEntry.getSelectRows();
        if (selectedRows == null || selectedRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u79fb\u9664\u7684\u7ec4\u7ec7\u8bb0\u5f55\u3002", "TemplateUserPermPlugin_22", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // After deleting, column visibility is recomputed from the remaining rows, so removing the
        // last property or exclude row hides that column again.
        this.getModel().deleteEntryRows("entity_entity", selectedRows);
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entity_entity");
        boolean containProperty = false;
        boolean containExclude = false;
        for (DynamicObject dynamicObject : entity) {
            String entityType = dynamicObject.getString("entitytype");
            if (EntityTypeEnum.DEFINED_PROPERTY.getCode().equals(entityType)) {
                containProperty = true;
            }
            if (dynamicObject.getBoolean("isexclude")) {
                containExclude = true;
            }
        }
        this.getView().setVisible(containProperty, "entitytype");
        this.getView().setVisible(containExclude, "isexclude");
        buildAllocatedRecords();
    }

    /**
     * Excludes the users or groups already in the entry and the admin users or groups of the model.
     *
     * @param userType
     * @param listShowParameter
     */
    private void addUserAndGroupFilter(String userType, ListShowParameter listShowParameter) {
        DynamicObjectCollection us = this.getModel().getEntryEntity("entity_user");
        List<Long> selectedIds = new ArrayList<>(16);
        long currentUserId = getUserId();
        if (us != null && !us.isEmpty()) {
            us.forEach(u -> {
                if (StringUtils.equals(userType, u.getString("usertype")) && currentUserId != u.getLong("id")) {
                    selectedIds.add(u.getLong("selectuser_id"));
                }
            });
        }
        selectedIds.addAll(TemplateUserPermHelper.getAdminUserOrGroups(userType, getModelId()));
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        if (!selectedIds.isEmpty()) {
            qFilters.add(new QFilter("id", "not in", selectedIds));
        }
    }

    /**
     * Saves a permission record for each selected template, user and entity combination.
     */
    private void handleAllocate() {
        List<Map<String, Object>> selectTemplateNodes = getSelectedTemplate();
        if (CollectionUtils.isEmpty(selectTemplateNodes)) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5206\u914d\u7684\u6a21\u677f\u3002", "TemplateUserPermPlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (checkTemplateExist(selectTemplateNodes)) {
            return;
        }

        List<DynamicObject> selectUsers = getSelectedUser();
        if (CollectionUtils.isEmpty(selectUsers)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5206\u914d\u7684\u7528\u6237\u7ec4\u6216\u7528\u6237\u3002",
                            "TemplateUserPermPlugin_10", "epm-eb-formplugin", new Object[0]));
            return;
        }

        if (checkUserExist(selectUsers)) {
            return;
        }

        List<DynamicObject> selectedEntities = getSelectedEntity();
        if (checkEntityExist(selectedEntities)) {
            return;
        }

        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        try {

            // Fills dynamicObjects with only the combinations whose sign key is not stored yet;
            // true means at least one was skipped. If all were skipped there is nothing to save.
            boolean existSame = buildTemplateUserEntity(dynamicObjects, selectTemplateNodes, selectUsers,
                    selectedEntities);
            if (existSame) {
                if (dynamicObjects.size() == 0) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("\u6570\u636e\u6ca1\u6709\u53d8\u5316\uff0c\u65e0\u9700\u4fdd\u5b58\u3002", "TemplateUserPermPlugin_11",
                                            "epm-eb-formplugin", new Object[0]));
                    return;
                }
                this.getView().showTipNotification(
                        ResManager.loadKDString("\u91cd\u590d\u7684\u6a21\u677f\u3001\u7528\u6237\u3001\u7ec4\u7ec7\u7ec4\u5408\u4e0d\u4f1a\u6dfb\u52a0\u5230\u5df2\u5206\u914d\u5217\u8868\u3002",
                                "TemplateUserPermPlugin_23", "epm-eb-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            // A business exception, such as the record limit in checkRecordSize, is shown as an
            // error and nothing is saved; other exceptions go up to click, which wraps them.
            if (e instanceof KDBizException) {
                this.getView().showErrorNotification(e.getMessage());
                return;
            }
            throw e;
        }

        // User numbers are collected only for the operation log; rows without a loaded user object
        // are skipped.
        Set<String> userNumbers = new HashSet<>(16);
        for (DynamicObject selectUser : selectUsers) {
            DynamicObject dynamicObject = selectUser.getDynamicObject("selectuser");
            if (dynamicObject == null) {
                continue;
            }
            userNumbers.add(dynamicObject.getString("number"));
        }
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        // A failed save is logged and reported with a tip instead of being thrown; the list is
        // refreshed afterwards either way.
        try {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("\u5206\u914d\u6210\u529f\u3002", "TemplateUserPermPlugin_13", "epm-eb-formplugin", new Object[0]));
            writeLog(null, "allocation", new MultiLangEnumBridge("\u5206\u914d", "TemplateUserPermPlugin_24",
                            "epm-eb-formplugin"),
                    new MultiLangEnumBridge("\u5bf9\u7528\u6237/\u7528\u6237\u7ec4\u201c%1$s\u201d\u5206\u914d\u4f53\u7cfb\u201c%2$s\u201d\u7684\u6a21\u677f\u6743\u9650\u8bb0\u5f55", "TemplateUserPermPlugin_25",
                            "epm-eb-formplugin"), new String[]{String.join("\u3001", userNumbers),
                            modelCacheHelper.getModelobj().getNumber()});
        } catch (Throwable throwable) {
            log.error(throwable);
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u5206\u914d\u5931\u8d25\u3002", "TemplateUserPermPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
        buildAllocatedRecords();
    }

    /**
     * Returns true after a tip for the first selected row whose entity or property reference no
     * longer loads; the row's seq is shown in the message. An empty selection passes.
     */
    private boolean checkEntityExist(List<DynamicObject> selectedEntities) {
        if (CollectionUtils.isEmpty(selectedEntities)) {
            return false;
        }
        for (DynamicObject selectedEntity : selectedEntities) {
            if (selectedEntity.getDynamicObject("selectentity") == null) {
                this.getView().showTipNotification(
                        ResManager.loadResFormat("\u9009\u62e9\u7684\u7b2c%1\u884c\u7ec4\u7ec7\u6210\u5458\u6216\u5c5e\u6027\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u5df2\u7ecf\u88ab\u5220\u9664\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "UserTemplatePermListDataPlugin_3",
                                "epm-eb-formplugin",
                                new Object[]{selectedEntity.getInt("seq")}));
                return true;
            }
        }

        return false;
    }

    /**
     * Same check as checkEntityExist, for the user or user group reference of each selected user
     * row.
     */
    private boolean checkUserExist(List<DynamicObject> selectedEntities) {
        if (CollectionUtils.isEmpty(selectedEntities)) {
            return false;
        }

        for (DynamicObject selectedEntity : selectedEntities) {
            if (selectedEntity.getDynamicObject("selectuser") == null) {
                this.getView()
                        .showTipNotification(ResManager.loadResFormat("\u9009\u62e9\u7684\u7b2c%1\u884c\u7528\u6237\u6216\u7528\u6237\u7ec4\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u5df2\u7ecf\u88ab\u5220\u9664\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                                "UserTemplatePermListDataPlugin_4", "epm-eb-formplugin",
                                new Object[]{selectedEntity.getInt("seq")}));
                return true;
            }
        }

        return false;
    }

    /**
     * Checks that every selected template still exists as budget or apply template.
     *
     * @param selectTemplateNodes
     * @return true if a template is missing
     */
    private boolean checkTemplateExist(List<Map<String, Object>> selectTemplateNodes) {
        if (CollectionUtils.isEmpty(selectTemplateNodes)) {
            return false;
        }
        // A selected id counts as existing if it is found in either the budget template table or
        // the apply template table; the node's text names the first missing template in the tip.
        Set<Long> ids = selectTemplateNodes.stream().map(e -> IDUtils.toLong(e.get("id"))).collect(Collectors.toSet());
        Set<String> existTemplateIds = new HashSet<>(16);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_templateentity", "id",
                new QFilter("id", "in", ids).toArray());
        if (CollectionUtils.isNotEmpty(query)) {
            query.forEach(e -> existTemplateIds.add(e.getString("id")));
        }
        DynamicObjectCollection query1 = QueryServiceHelper.query("eb_applytemplate", "id",
                new QFilter("id", "in", ids).toArray());
        if (CollectionUtils.isNotEmpty(query1)) {
            query1.forEach(e -> existTemplateIds.add(e.getString("id")));
        }

        for (Map<String, Object> node : selectTemplateNodes) {
            if (!existTemplateIds.contains((String) node.get("id"))) {
                this.getView()
                        .showTipNotification(ResManager.loadResFormat("\u6a21\u677f\u201c%1\u201d\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u5df2\u7ecf\u88ab\u5220\u9664\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002",
                                "UserTemplatePermListDataPlugin_2", "epm-eb-formplugin",
                                new Object[]{node.get("text")}));
                return true;
            }
        }

        return false;
    }

    /**
     * Refreshes the allocated records list.
     */
    private void buildAllocatedRecords() {
        BillList list = this.getControl("billlistap");
        list.setFilter(queryTemplateUserList());
        list.clearSelection();
        list.refreshData();
    }

    private void clearTreeNodes() {
        TreeView treeView = this.getControl("tree_template");
        treeView.deleteAllNodes();
    }

    /**
     * Removes every row of the user entry, not only the selected ones; used when the model
     * changes.
     */
    private void unSelectUserList() {
        this.getModel().deleteEntryData("entity_user");
    }

    private void unSelectEntityList() {
        this.getModel().deleteEntryData("entity_entity");
    }

    /**
     * Maps the grid's selected row indexes to their entry row objects; with no selection, an empty
     * list is returned.
     */
    private List<DynamicObject> getSelectedUser() {
        List<DynamicObject> selectUser = new ArrayList<>(16);
        EntryGrid entryGrid = this.getControl("entity_user");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return selectUser;
        }

        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entity_user", selectRow);
            selectUser.add(entryRowEntity);
        }

        return selectUser;
    }

    private List<DynamicObject> getSelectedEntity() {
        List<DynamicObject> selectEntity = new ArrayList<>(16);
        EntryGrid entryGrid = this.getControl("entity_entity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return selectEntity;
        }

        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entity_entity", selectRow);
            if (entryRowEntity != null) {
                selectEntity.add(entryRowEntity);
            }
        }

        return selectEntity;
    }

    /**
     * Returns the selected template (leaf) nodes of the tree, ignoring catalog nodes.
     *
     * @return
     */
    private List<Map<String, Object>> getSelectedTemplate() {
        List<Map<String, Object>> selectTemplate = new ArrayList<>(16);
        List<String> selectTemplateIds = new ArrayList<>(16);
        TreeView treeView = this.getControl("tree_template");
        List<Map<String, Object>> selectedNodes = treeView.getTreeState().getSelectedNodes();
        if (CollectionUtils.isEmpty(selectedNodes)) {
            return selectTemplate;
        }
        for (Map<String, Object> selectedNode : selectedNodes) {
            Object isParent = selectedNode.get("isParent");
            Object leaf = selectedNode.get("leaf");
            Object parentId = selectedNode.get("parentid");
            if ((isParent != null || leaf != null) && parentId != null && !StringUtils
                    .isEmpty(parentId.toString())) {
                boolean aBoolean = isParent == null ? !Convert.toBool(leaf) : Convert.toBool(isParent);
                if (!aBoolean) {
                    selectTemplate.add(selectedNode);
                    selectTemplateIds.add(selectedNode.get("id").toString());
                }
            }
        }
        putCache("selecttemplate_key", selectTemplateIds);
        return selectTemplate;
    }

    /**
     * Builds the permission records, skipping combinations whose sign key already exists.
     *
     * @param templateUserEntityList
     * @param selectTemplateNodes
     * @param selectUsers
     * @param selectedEntities
     * @return true if at least one combination already existed
     */
    private boolean buildTemplateUserEntity(List<DynamicObject> templateUserEntityList,
                                            List<Map<String, Object>> selectTemplateNodes,
                                            List<DynamicObject> selectUsers,
                                            List<DynamicObject> selectedEntities) {
        boolean existSame = false;
        Long modelId = getModelId();
        QFilter filter = new QFilter("modelid", "=", modelId);
        DynamicObjectCollection signKeyCollections = QueryServiceHelper.query("eb_templateuser_entity",
                "sign_key", filter.toArray());
        Set<String> signKeys = signKeyCollections.stream().map(e -> e.getString("sign_key"))
                .collect(Collectors.toSet());
        TreeNode rootNode = getCache("treeCacheName", TreeNode.class);
        for (Map<String, Object> selectTemplateNode : selectTemplateNodes) {
            // The template type ("0" budget, "1" apply) comes from the cached tree node data, not
            // from the selected node map.
            String templateType = getTemplateType(selectTemplateNode, rootNode);
            for (DynamicObject userDynamic : selectUsers) {
                Long selectTemplateId = ConvertUtils.toLong(selectTemplateNode.get("id"));
                long selectUserId = userDynamic.getDynamicObject("selectuser").getLong("id");
                String userType = userDynamic.getString("usertype");
                // sign key: template!user!entity!viewgroup
                StringBuilder signKey = new StringBuilder().append(selectTemplateId).append('!').append(selectUserId)
                        .append('!');
                // without selected entities one record with entity 0 is created
                if (selectedEntities.size() == 0) {
                    signKey.append("0!").append("0");
                    if (signKeys.contains(signKey.toString())) {
                        existSame = true;
                    } else {
                        templateUserEntityList
                                .add(buildEntryRecord(modelId, selectTemplateId, templateType,
                                        selectUserId, userType,
                                        0L,
                                        0L,
                                        String.valueOf(RangeEnum.ONLY.getIndex()), false,
                                        SysDimensionEnum.Entity.getMemberTreemodel(),
                                        signKey.toString()));
                        checkRecordSize(templateUserEntityList);
                    }
                    continue;
                }

                for (DynamicObject selectedEntity : selectedEntities) {
                    StringBuilder signKey_tmp = new StringBuilder();
                    // A fresh builder copies the template and user prefix for each entity, so one
                    // entity's suffix never carries over to the next.
                    signKey_tmp.append(signKey);
                    Long selectEntityId = selectedEntity.getLong("selectentity_id");
                    Long entityViewGroupId = selectedEntity.getLong("viewgroup_id");
                    String selectEntityRange = selectedEntity.getString("selectentityrange");
                    boolean isExclude = selectedEntity.getBoolean("isexclude");
                    String entityType = selectedEntity.getString("entitytype");
                    signKey_tmp.append(selectEntityId).append("!").append(entityViewGroupId);
                    if (signKeys.contains(signKey_tmp.toString())) {
                        existSame = true;
                    } else {
                        DynamicObject viewDynamicObject = selectedEntity.getDynamicObject("view");
                        DynamicObject dynamicObject = buildEntryRecord(modelId, selectTemplateId, templateType,
                                selectUserId, userType, selectEntityId, entityViewGroupId, selectEntityRange,
                                isExclude, entityType,
                                signKey_tmp.toString());
                        // viewid is set only when the row has a view with a non-zero id; view
                        // group and range come from the entity row.
                        if (viewDynamicObject != null) {
                            long viewIdLong = viewDynamicObject.getLong("id");
                            if (ObjUtils.notNullOrZero(viewIdLong)) {
                                dynamicObject.set("viewid", viewIdLong);
                            }
                        }

                        dynamicObject.set("version", "V2");
                        templateUserEntityList.add(dynamicObject);
                        checkRecordSize(templateUserEntityList);
                    }
                }

            }
        }

        return existSame;
    }

    /**
     * Throws once the pending list holds more than 300000 records, so an oversized allocation
     * stops while the records are still being built and nothing is saved.
     */
    private void checkRecordSize(List<DynamicObject> templateUserEntityList) {
        if (templateUserEntityList != null
                && templateUserEntityList.size() > 300000) {
            throw new KDBizException(ResManager.loadKDString("\u5355\u6b21\u5206\u914d\u7684\u6743\u9650\u8bb0\u5f55\u8d85\u8fc7\u4e0a\u9650\u503c%s", "",
                    "", new Object[]{300000}));
        }
    }

    /**
     * Creates a new permission record; template type "0" is budget, "1" is apply.
     *
     * @param modelId
     * @param selectTemplateId
     * @param selectUserId
     * @param userType
     * @param selectEntityId
     * @param rangeIndex
     * @param entityType
     * @return
     */
    private DynamicObject buildEntryRecord(Long modelId, Long selectTemplateId, String templateType,
                                           Long selectUserId, String userType,
                                           Long selectEntityId, Long viewGroupId, String rangeIndex,
                                           boolean isExclude, String entityType,
                                           String signKey) {
        DynamicObject templateUserEntity = BusinessDataServiceHelper.newDynamicObject("eb_templateuser_entity");
        if ("0".equals(templateType)) {
            templateType = TemplateTypeEnum.BUDGET.getCode();
        } else if ("1".equals(templateType)) {
            templateType = TemplateTypeEnum.APPLY.getCode();
        }
        templateUserEntity.set("templatetype", templateType);
        if (TemplateTypeEnum.APPLY.getCode().equals(templateType)) {
            templateUserEntity.set("applytemplate", selectTemplateId);
            templateUserEntity.set("templateid", selectTemplateId);
        } else {
            templateUserEntity.set("templateid", selectTemplateId);
        }
        templateUserEntity.set("usertype", userType);
        templateUserEntity.set("userid", selectUserId);
        templateUserEntity.set("modelid", modelId);
        templateUserEntity.set("entityid", selectEntityId);
        templateUserEntity.set("entity_range", rangeIndex);
        templateUserEntity.set("entity_exclude", isExclude);
        templateUserEntity.set("entitytype", entityType);
        templateUserEntity.set("viewgroup", viewGroupId);
        templateUserEntity.set("sign_key", signKey);
        Long userId = getUserId();
        Date now = TimeServiceHelper.now();
        templateUserEntity.set("creator", userId);
        templateUserEntity.set("createtime", now);
        templateUserEntity.set("modifier", userId);
        templateUserEntity.set("modifydate", now);
        return templateUserEntity;
    }

    /**
     * Only asks for confirmation; the deletion runs in confirmCallBack under the
     * "handleCancelAllocate" id after a Yes.
     */
    private void handleAllocateCancel() {
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectrows = list.getSelectedRows();
        if (selectrows == null || selectrows.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u53cd\u5206\u914d\u7684\u8bb0\u5f55\u3002", "TemplateUserPermPlugin_14", "epm-eb-formplugin", new Object[0]));
            return;
        }

        this.getView()
                .showConfirm(
                        ResManager.loadKDString("\u786e\u5b9a\u53cd\u5206\u914d\uff1f", "TemplateUserPermPlugin_15", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("handleCancelAllocate", this));
    }

    /**
     * Restricts the model picker: the control's own filters, the permission filter from ModelUtil,
     * BGMD or BG models with status C that are not disabled, and ids in the permitted model set.
     * The current model is preselected.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.equals(propName, "model")) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));

            QFilter qFilter = new QFilter("reporttype", "in", new String[]{ApplicationTypeEnum.BGMD.getIndex(),
                    ApplicationTypeEnum.BG.getIndex()});
            qFilter.and("status", "=", "C").and("enable", "!=", "0");
            qFilterList.add(qFilter);
            Set<Long> modelIds = ModelUtil.getModelIds(this.getView(), true);
            QFilter qIds = new QFilter("id", "in", modelIds);
            qFilterList.add(qIds);

            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            showParameter.setSelectedRow(getModelId());
            beforeF7SelectEvent.setFormShowParameter(showParameter);
        }
    }

    /**
     * Reloads the template tree and clears the selections after the model changed.
     */
    private void handleModelPropertyChange() {
        DynamicObject model = (DynamicObject) this.getModel().getValue("model");
        if (model != null) {
            Long modelId = model.getLong("id");
            boolean hasPermModelList = isHasPermModelList(modelId);
            if (!hasPermModelList) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f53\u7cfb\u3002",
                                "TemplateUserPermPlugin_16", "epm-eb-formplugin", new Object[0]));
                this.getModel().setValue("model", null);
                return;
            }
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            putCache("model", modelId);
            initLeftTree();
            TemplatePermUpgradeHelper.getInstance().upgradeModelTemplatePermData(modelId);
        } else {
            getPageCache().remove("model");
            clearTreeNodes();
        }
        unSelectUserList();
        unSelectEntityList();
        buildAllocatedRecords();
    }

    /**
     * Resolves the start model when the form opens. getModelId already falls back to the user's
     * last selection or a permitted model. A model outside the user's permitted set is replaced
     * with the most recently modified permitted model. showWay is cached here, and confirmCallBack
     * needs it before any delete. The property and exclude columns start hidden because the entity
     * entry is empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long modelId = getModelId();
        if (IDUtils.isNull(modelId)) {
            getPageCache().remove("model");
            putCache("showWay", ShowWayEnum.TEMPLATE_SHOW.getCode());
            this.getView()
                    .showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4f53\u7cfb\u3002",
                            "TemplateUserPermPlugin_16", "epm-eb-formplugin", new Object[0]));
        } else {
            Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser();
            // With no permitted model at all, the cache and the field are cleared and no tree is
            // built.
            if (CollectionUtils.isEmpty(limitedModelListByUser)) {
                getPageCache().remove("model");
                this.getModel().setValue("model", null);
            }else {
                boolean hasPermModelList = limitedModelListByUser.contains(modelId);
                if (!hasPermModelList) {
                    // fall back to the most recently modified permitted model
                    QFilter qFilter = new QFilter("id", "in", limitedModelListByUser);
                    DynamicObjectCollection query = QueryServiceHelper.query("epm_model", "id",
                            qFilter.toArray(), "modifytime desc");

                    DynamicObject object = query.get(0);
                    if (object != null) {
                        modelId = object.getLong("id");
                    }
                }

                if (IDUtils.isNotEmptyLong(modelId)) {
                    putCache("model", modelId);
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                    this.getModel().setValue("model", modelId);
                    initLeftTree();
                    TemplatePermUpgradeHelper.getInstance().upgradeModelTemplatePermData(modelId);
                }
            }
            putCache("showWay", ShowWayEnum.TEMPLATE_SHOW.getCode());
            buildAllocatedRecords();
            this.getView().setVisible(false, "entitytype", "isexclude");
        }
    }

    /**
     * Loads every model that passes the ModelUtil permission filter and checks whether the given
     * id is among the keys.
     */
    private boolean isHasPermModelList(Long modelId) {
        List<QFilter> modelFilter = ModelUtil.getModelFilter(this.getView());
        Map<Object, DynamicObject> dynamicObjectMap =
                BusinessDataServiceHelper.loadFromCache("epm_model", modelFilter.toArray(new QFilter[0]));
        DynamicObject dynamicObject = dynamicObjectMap.get(modelId);
        if (dynamicObject == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns the cached model, falling back to the user's last selection or the first permitted model.
     *
     * @return Long
     */
    @Override
    public Long getModelId() {
        Long modelId = getCache("model", Long.class);
        if (IDUtils.isEmptyLong(modelId)) {
            UserSelectModel userSelect = UserSelectServiceHelperNew
                    .getUserSelect(UserUtils.getUserId(),
                            "id,model,application,entity,period,currency,modifier,onlymodel,formid,date,version,bizmodel,modeltype",
                            ApplicationTypeEnum.BGMD, this.getView());
            if (userSelect != null) {
                modelId = userSelect.getModel();
            } else {
                Set<Long> modelIds = ModelServiceHelper.getLimitedModelListByUser(ApplicationTypeEnum.BGMD);
                if (modelIds.size() != 0) {
                    modelId = modelIds.iterator().next();
                } else {
                    modelIds = ModelServiceHelper.getLimitedModelListByUser(ApplicationTypeEnum.BG);
                    if (modelIds.size() != 0) {
                        modelId = modelIds.iterator().next();
                    }
                }
            }

            if (modelId == null) {
                getPageCache().remove("model");
            } else {
                putCache("model", modelId);
            }
        }
        return modelId;
    }

    /**
     * Builds the template tree of the current model.
     */
    private void initLeftTree() {
        TreeView treeView = this.getControl("tree_template");
        treeView.deleteAllNodes();
        // getAllNode builds the budget tree first, and that build starts a fresh treeNodeMapCache;
        // the apply build then adds to it. Reversing the order would drop the apply nodes from the
        // cache.
        TreeNode allNode = getAllNode();
        putCache("treeCacheName", allNode);
        if (allNode != null) {
            deleteNoTempCatalog(allNode);
            allNode.setParentid("");
            treeView.updateNode(allNode);
            treeView.addNode(allNode);
            treeView.expand(allNode.getId());
        }
        TreeSearchUtil.clearSearchPageCache(getPageCache(), new TreeSearchUtil.TreeSearchParam("tree_template"));
    }

    /**
     * Removes catalogs that contain no template.
     *
     * @param root
     */
    private void deleteNoTempCatalog(TreeNode root) {
        // Each node collected by getNeedDeleteList is deleted by id from the root's subtree.
        List<TreeNode> list = new ArrayList<>(16);
        getNeedDeleteList(root, list);
        if (list.size() == 0) {
            return;
        }
        for (TreeNode treeNode : list) {
            String nodeId = treeNode.getId();
            root.getTreeNode(nodeId, 20);
            root.deleteChildNode(nodeId);
        }
    }

    /**
     * Collects the nodes without templates; a parent is flagged "1" when a child contains a template.
     *
     * @param root
     * @param list
     */
    private void getNeedDeleteList(TreeNode root, List<TreeNode> list) {
        if (root == null) {
            return;
        }
        if (root.getChildren() == null || root.getChildren().size() == 0) {
            return;
        }
        List<TreeNode> childs = root.getChildren();
        for (TreeNode child : childs) {
            getNeedDeleteList(child, list);
            Map<String, String> dataMap = (Map<String, String>) child.getData();
            if ("1".equals(dataMap.get("flag"))) {
                Map<String, String> rootMap = (Map<String, String>) root.getData();
                rootMap.put("flag", "1");
                continue;
            }
            list.add(child);
        }
    }

    /**
     * Builds the root node holding the budget and apply template trees.
     */
    private TreeNode getAllNode() {
        TreeNode rootNode = null;
        TreeNode budgetNodes = getAllBudgetTemplateNode();
        TreeNode applyNodes = getAllApplyTemplateNode();
        List<TreeNode> children = new ArrayList<>(16);
        if (budgetNodes != null) {
            budgetNodes.setText(ResManager.loadKDString("\u9884\u7b97\u6a21\u677f", "TemplateUserPermPlugin_18", "epm-eb-formplugin", new Object[0]));
            children.add(budgetNodes);
        }

        if (applyNodes != null) {
            applyNodes.setText(ResManager.loadKDString("\u7533\u62a5\u6a21\u677f", "TemplateUserPermPlugin_19", "epm-eb-formplugin", new Object[0]));
            children.add(applyNodes);
        }

        if (budgetNodes != null || applyNodes != null) {
            rootNode = new TreeNode("", "",
                    ResManager.loadKDString("\u6a21\u677f\u5206\u7c7b", "TemplateUserPermPlugin_20", "epm-eb-formplugin", new Object[0]));
            Map<String, String> dataMap = new HashMap<>(16);
            dataMap.put("type", "template");
            dataMap.put("flag", "0");
            rootNode.setData(dataMap);
            rootNode.setChildren(children);
        }

        return rootNode;
    }

    /**
     * Builds the apply template tree of the current model.
     */
    private TreeNode getAllApplyTemplateNode() {

        QFilter modelQf = new QFilter("model", "=", getModelId());
        Map<String, List<TreeNode>> map = new HashMap<>(16);
        // node id -> node json
        Map<String, String> treeNodeMapCache = getCache("treeNodeMapCache", HashMap.class,
                () -> new HashMap<>(16));
        try (DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryApplyTemplate",
                "eb_applytemplate", "id,name,number,templatetype as templatecatalog,templatestatus",
                new QFilter[]{modelQf}, "number")) {
            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                // 1: template node
                dataMap.put("flag", "1");
                // "1" marks apply templates; getTemplateType reads it and buildEntryRecord maps it
                // to the APPLY code.
                dataMap.put("templatetype", "1");
                treeNode.setData(dataMap);
                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);
                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));
            }
        }

        TreeNode rootNode = null;
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        try (DataSet catalogDataSet = QueryServiceHelper.queryDataSet("queryApplyTemplateCatalog",
                "eb_applytemplatelog", "id,name,number,parent", modelQf.toArray(), "level,sequence")) {
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                // 0: catalog node
                dataMap.put("flag", "0");
                dataMap.put("templatetype", "1");
                treeNode.setData(dataMap);
                catalogMap.put(next.getString("id"), treeNode);
                String parent = next.getString("parent");
                if (!kd.epm.eb.common.utils.StringUtils.isEmpty(parent) && !"0".equals(parent)) {
                    treeNode.setParentid(parent);
                    TreeNode treeNode1 = catalogMap.get(parent);
                    List<TreeNode> children = treeNode1.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        treeNode1.setChildren(children);
                    }
                    children.add(treeNode);
                } else {
                    rootNode = treeNode;
                }
                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }
            }
        }
        putCache("treeNodeMapCache", treeNodeMapCache);
        return rootNode;
    }

    /**
     * Builds the budget template tree of the current model.
     *
     * @return
     */
    private TreeNode getAllBudgetTemplateNode() {
        // Same two-pass build as the apply tree, for budget templates and their catalogs; the
        // template ids are also cached under templatecacheids.
        QFilter modelQf = new QFilter("model", "=", getModelId());
        Map<String, List<TreeNode>> map = new HashMap<>(16);
        Set<String> templateIds = new HashSet<>(16);
        // node id -> node json
        Map<String, String> treeNodeMapCache = new HashMap<>(128);
        try (DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryebtemplate", "eb_templateentity",
                "id,name,number,templatecatalog,templatetype,templatestatus", new QFilter[]{modelQf}, "number")) {
            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                templateIds.add(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                // 1: template node
                dataMap.put("flag", "1");
                // "0" marks budget templates for getTemplateType and buildEntryRecord.
                dataMap.put("templatetype", "0");
                treeNode.setData(dataMap);
                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);
                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));
            }
        }
        putCache("templatecacheids", templateIds);
        TreeNode rootNode = null;
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        try (DataSet catalogDataSet = QueryServiceHelper.queryDataSet("querytemplatecatalog", "eb_templatecatalog",
                "id,name,number,parent", modelQf.toArray(), "level,sequence")) {
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("type", "template");
                // 0: catalog node
                dataMap.put("flag", "0");
                dataMap.put("templatetype", "0");
                treeNode.setData(dataMap);
                catalogMap.put(next.getString("id"), treeNode);
                String parent = next.getString("parent");
                // only the first top-level catalog becomes the root
                if (!StringUtils.isEmpty(parent) && !"0".equals(parent) || rootNode != null) {
                    // When a later top-level catalog arrives after the root is set, its "0" or
                    // empty parent is not in catalogMap, so it is skipped and gets no JSON entry.
                    TreeNode treeNode1 = catalogMap.get(parent);
                    if (treeNode1 == null) {
                        continue;
                    }
                    treeNode.setParentid(parent);
                    List<TreeNode> children = treeNode1.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        treeNode1.setChildren(children);
                    }
                    children.add(treeNode);
                } else {
                    rootNode = treeNode;
                }
                treeNodeMapCache.put(treeNode.getId(), SerializationUtils.toJsonString(treeNode));
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }
            }
        }
        putCache("treeNodeMapCache", treeNodeMapCache);
        return rootNode;
    }

    /**
     * Deletes the selected permission records after the user confirmed the cancel allocation.
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("handleCancelAllocate".equals(callBackId) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            String showWay = getCache("showWay", String.class);
            if (StringUtils.isEmpty(showWay)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5c55\u793a\u65b9\u5f0f\u3002",
                        "TemplateUserPermPlugin_17", "epm-eb-formplugin", new Object[0]));
                return;
            }
            List<Long> deleteTemplateIds = new ArrayList<>(16);
            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection selectrows = list.getSelectedRows();
            if (selectrows != null && !selectrows.isEmpty()) {
                for (ListSelectedRow row : selectrows) {
                    deleteTemplateIds.add(IDUtils.toLong(row.getPrimaryKeyValue()));
                }
            }

            // collect the user and user group numbers for the operation log
            Set<String> userNumbers = new HashSet<>(16);
            Set<Long> userIds = new HashSet<>(16);
            Set<Long> userGroupIds = new HashSet<>(16);
            DynamicObjectCollection records = QueryServiceHelper.query("eb_templateuser_entity", "userid, usertype", new QFilter[]{
                    new QFilter("id", "in", deleteTemplateIds)
            });
            for (DynamicObject record : records) {
                if (UserTypeEnum.USER.getCode()
                        .equals(record.getString("usertype"))) {
                    userIds.add(record.getLong("userid"));
                } else {
                    userGroupIds.add(record.getLong("userid"));
                }
            }
            if (userIds.size() != 0) {
                List<Map<String, Object>> userInfos =
                        UserServiceHelper.getUserInfoByID(new ArrayList<>(userIds));
                userInfos.forEach(e -> userNumbers.add((String) e.get("number")));
            }
            if (userGroupIds.size() != 0) {
                Map<Object, DynamicObject> usrGrpInfoMapByIds = TemplatePermQueryUtil.getUsrGrpObjById(new ArrayList<>(userGroupIds));
                usrGrpInfoMapByIds.forEach((key, value) -> userNumbers.add(value.getString("number")));
            }
            Long modelId = getModelId();
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

            // The model condition limits the delete to records of the current model, even if
            // selected ids belonged to another one.
            QFilter filter = new QFilter("id", "in", deleteTemplateIds).and("modelid", "=", modelId);
            DeleteServiceHelper.delete("eb_templateuser_entity", filter.toArray());
            writeLog(null, "unAllocation", new MultiLangEnumBridge("\u53cd\u5206\u914d", "TemplateUserPermPlugin_26"
                            , "epm-eb-formplugin"),
                    new MultiLangEnumBridge("\u5bf9\u7528\u6237/\u7528\u6237\u7ec4\u201c%1$s\u201d\u53cd\u5206\u914d\u4f53\u7cfb\u201c%2$s\u201d\u7684\u6a21\u677f\u6743\u9650\u8bb0\u5f55",
                            "TemplateUserPermPlugin_27", "epm-eb-formplugin"), new String[]{String.join("\u3001", userNumbers),
                            modelCacheHelper.getModelobj().getNumber()});
            buildAllocatedRecords();
        }
    }

    /**
     * Reads the template type ("0" budget, "1" apply) of the selected node from the cached tree.
     *
     * @param selectedNode selected tree node
     * @param rootNode     cached root node
     */
    private String getTemplateType(Map<String, Object> selectedNode, TreeNode rootNode) {
        String templateType = null;
        if (rootNode != null) {
            TreeNode node = rootNode.getTreeNode((String) selectedNode.get("id"), 20);
            HashMap<String, String> map = (HashMap<String, String>) node.getData();
            templateType = map.get("templatetype");
        }

        return templateType;
    }
}
