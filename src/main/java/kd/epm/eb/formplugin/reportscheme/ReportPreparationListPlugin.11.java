package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormDynamicReportProcess;
import kd.epm.eb.formplugin.bgadjust.budgetform.BudgetFormFixReportProcess;
import kd.epm.eb.formplugin.report.reportview.DynamicReportProcess;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.templateperm.vo.SearchResult;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import org.apache.commons.lang3.StringUtils;

// 报表预编制
public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
        BeforeF7SelectListener, AfterF7SelectListener, ClickListener,
        ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport,
        FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {
    protected AbstractReportPlugin abstractReportPlugin = null;

    private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

    /**
     * 搜索下一个
     */
    private void searchNext(int i, String treeName) {

        // All three node caches are rebuilt first so the lookups below see the current trees.
        rebuildOrgTreeCache();
        rebuildTemplateTreeNodeCache();
        rebuildTemplateCataLogTreeNodeCache();

        IPageCache pageCache = this.getPageCache();
        Map<String, Member> memberMap = this.buildOrgMemberMap();
        Tab lefttab = (Tab)this.getControl("lefttab");
        String currentTab = lefttab.getCurrentTab();
        Map<String, TreeNode> treeNodesMap = new HashMap<>(16);
        // An empty treeName means the search comes from the left tab, so the tree follows the
        // selected tab. A non-empty name is used as given, and its nodes are always taken from the
        // template catalog cache.
        if (StringUtils.isEmpty(treeName)) {
            if ("orgtab".equals(currentTab)) {
                treeNodesMap = this.getOrgTreeNodesCacheMap();
                // With no cached nodes there is nothing to step through, so the search stops
                // quietly.
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }
                treeName = "orgtree";
            } else if ("templatetab".equals(currentTab)) {
                // 从缓存中取treenode
                treeNodesMap = this.getTemplateTreeNodesCacheMap();
                if (treeNodesMap == null || treeNodesMap.size() == 0) {
                    return;
                }
                treeName = "templatetree";
            }
        } else {
            treeNodesMap = getTemplateCataLogTreeNodeCacheMap();
            if (treeNodesMap == null || treeNodesMap.size() == 0) {
                return;
            }
        }

        // Each tree keeps its own search result under the key treeName + "search_result".
        String searchResultCache = pageCache.get(treeName + "search_result");
        if (searchResultCache != null) {
            // 如果有，取缓存，有下一个下一个就好
            SearchResult result = (SearchResult)ObjectSerialUtil.deSerializedBytes(searchResultCache);
            // A positive i steps forward and any other value steps back. A null result means the
            // search has reached the end in that direction.
            TreeNode next = result.next(i);

            TreeView tree = (TreeView)this.getControl(treeName);
            if (next == null) {
                if (i > 0) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("选中的是最后一行内容。", "TemplateUserPermPlugin_6", "epm-eb-formplugin", new Object[0]));
                } else {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("选中的是第一行内容。", "TemplateUserPermPlugin_7", "epm-eb-formplugin", new Object[0]));
                }
            } else {
                // 递归找到所有父，并展开树
                TreeNode root = this.getTreeNode(treeName);
                if (root != null) {
                    expandSearchTreeNode(tree, root, treeName, next, treeNodesMap, memberMap);
                    // 选中并聚焦
                    this.focusLeftTreeNode(tree, next);
                }
                // Only the template catalog tree records the hit as the current template entity.
                if (StringUtils.equals("templatecatalogtree", treeName)) {
                    this.cacheTemplateEntityId(next.getId());
                }
                this.searchRenderReportList();
                // The result is written back after next() so the position it holds carries over to
                // the next click.
                pageCache.put(treeName + "search_result", ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请搜索需要的内容。", "TemplateUserPermPlugin_8", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * 弹出模型选择列表
     */
    private void showModelForm() {
        ListShowParameter listShowParameter = new ListShowParameter();

        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("epm_model");// 单据标识
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(false);
        listShowParameter.setShowTitle(false);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.getOpenStyle().setInlineStyleCss(css);
        // The "modelclick" action id marks the value returned when this dialog closes.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "modelclick"));
        List<QFilter> qFilterList = ((BasedataEdit)this.getControl("model")).getQFilters();
        // The model field may have no filters. An empty list is used then so the list filter
        // parameter always gets a list.
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(16);
        }
        this.addSpecialParam(listShowParameter);
        // The current model is preselected in the list.
        listShowParameter.setSelectedRow(this.getModelId());
        listShowParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        this.getView().showForm(listShowParameter);
    }

    private void refreshReportList() {
        // Cached ids and the stored selection are cleared before reloading, so rows picked under
        // the old data are not carried into the new list.
        this.clearCacheId();
        this.clearSelectCache();
        this.initPageData(false,false);
    }

    private void clearSelectCache() {
        // An empty string counts as "nothing selected": both readers of "totalSelect" skip
        // deserialization when the value is empty.
        this.getPageCache().put("totalSelect", "");
    }

    /**
     * 获取当前树tab页
     */
    private String getCurrentTab(){
        // A tab name held in the page cache takes precedence over the tab control's current
        // selection.
        String currentTab = this.getPageCache().get("currentTab");
        if (StringUtils.isNotBlank(currentTab)) {
            return currentTab;
        }
        Tab lefttab = (Tab) this.getControl("lefttab");

        return lefttab.getCurrentTab();
    }

    /**
     * 获取聚焦的左树id
     */
    private String getFocusNodeId() {
        // Falls back to the focus id cached under treeName + "leftTreeFocusId" when the tree
        // reports no focused node. For any tab other than the organization or template tab, the
        // result is always "".
        String result = "";
        String currentTab = this.getCurrentTab();
        if ("orgtab".equals(currentTab)) {
            TreeView orgTree = (TreeView)this.getControl("orgtree");
            Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();

            if (focusNode != null && focusNode.size() != 0) {
                result = focusNode.get("id").toString();
            } else {
                result = "";
            }
            if (StringUtils.isBlank(result)) {
                log.info("getFocusNodeId:result.length:" + result.length());
                String leftTreeFocusId = this.getPageCache().get("orgtreeleftTreeFocusId");
                if (StringUtils.isNotBlank(leftTreeFocusId)) {
                    result = leftTreeFocusId;
                }
            }
        } else if ("templatetab".equals(currentTab)) {
            TreeView templateTree = (TreeView)this.getControl("templatetree");
            Map<String, Object> focusNode = templateTree.getTreeState().getFocusNode();

            if (focusNode != null && focusNode.size() != 0) {
                result = focusNode.get("id").toString();
            } else {
                result = "";
            }
            if (StringUtils.isBlank(result)) {
                log.info("getFocusNodeId:result.length:" + result.length());
                String leftTreeFocusId = this.getPageCache().get("templatetreeleftTreeFocusId");
                if (StringUtils.isNotBlank(leftTreeFocusId)) {
                    result = leftTreeFocusId;
                }
            }
        }
        log.info("leftFocusNodeId:" + result);
        return result;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);


        // "btn_export_data" and "btn_exportvc" are also registered as item-click sources below, so
        // both kinds of event can arrive for them.
        this.addClickListeners(new String[] {"modelswitch", "btn_export_data", "treepanelswitchrpt", "btn_refresh",
                "btn_batchcommit", "btn_batchopen", "searchbefore", "searchnext", "tsearchbefore", "tsearchnext",
                "searchbefore1", "searchnext1", "designer_float", "designer_switchlist", "btn_orgcommit_cancel", "btn_orgcommit_ok"});
        this.addItemClickListeners(new String[] {"toolbarap", "toolbaraprpt", "btn_export_data", "floatmenuap", "btn_exportvc"});
        this.addF7SelectListener(this, new String[] {"year", "datatype", "version", "schemecondition", "schemeassign"});
        this.addAfterF7SelectListener(this, new String[] {"year", "datatype", "version", "schemecondition", "schemeassign"});
        this.addAfterF7SelectListener(this, BgTaskConstant.getInstance().getF7Keys());
        this.addClickListeners(new String[] {"showhidedetail", "btn_pagedim_float"});
        this.addClickListeners(new String[] {"btn_exportvc"});

        Tab lefttab = (Tab) this.getControl("lefttab");
        lefttab.addTabSelectListener(this);
        Label label = (Label)this.getView().getControl("orgcommit");
        label.addClickListener(this);
        Label orgBatchCommitLabel = (Label)this.getView().getControl("orgbatchcommit");
        orgBatchCommitLabel.addClickListener(this);
        TreeView templateTreeView = (TreeView) this.getControl("templatetree");
        TreeView orgTreeView = (TreeView) this.getControl("orgtree");
        TreeView catalogView = (TreeView) this.getControl("templatecatalogtree");

        //添加树节点单击事件
        templateTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeClickListener(this);
        orgTreeView.addTreeNodeCheckListener(this);
        catalogView.addTreeNodeClickListener(this);
        //搜索框增加监听事件
        Search search = (Search)this.getControl("searchap");
        search.addEnterListener(this);

        Search templateSearch = (Search)this.getControl("tsearchap");
        // The template search boxes are optional on this form and are only wired when present.
        // "searchap" is assumed to exist.
        if(templateSearch!=null){
            templateSearch.addEnterListener(this);
        }

        Search temSearch = (Search)this.getControl("searchap1");
        if(temSearch!=null){
            temSearch.addEnterListener(this);
        }

        //增加tab标签切换监听事件
        Tab reporttab = (Tab)this.getControl("reporttab");
        if (reporttab != null) {
            reporttab.addTabSelectListener(this::tabSelected);
        }

        // Only F7 keys that exist on this form get the before-select listener. Missing controls
        // are skipped.
        for (String key : BgTaskConstant.getInstance().getF7Keys()) {
            BasedataEdit basedataEdit_eb = (BasedataEdit)this.getView().getControl(key);
            if (basedataEdit_eb != null) {
                basedataEdit_eb.addBeforeF7SelectListener(this);
            }
        }
        // 过滤条件单据条件参数
        this.addClickListeners(BgTaskConstant.getInstance().getFilterKeys());
        this.addClickListeners(BgTaskConstant.getInstance().getSysCurVarKeys());
    }

    @Override
    public void initialize() {
        super.initialize();
        // The report process plugin is rebuilt on every request from the report type kept in the
        // page cache, since fields of this instance do not survive between requests.
        initReportPlugin(getPageCache().get("current_rpt_type"));
        // Registering "billlist_entity" as a custom control makes the view ask onGetControl for
        // it, where it is replaced.
        this.getView().addCustomControls(new String[] {"billlist_entity"});

        //対象控件赋值
        FilterContainer fc = (FilterContainer)this.getControl("filtercontainerap");
        if (fc != null) {
            fc.getContext();

            fc.setBillFormId("eb_reportprocess");
            fc.addFilterContainerInitListener(this);
            fc.addSearchClickListener(this::filterContainerSearchClick);
            fc.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);

            boolean isApproveBill = this.isApproveBill();
            if (isApproveBill) {
                fc.setTitle(new LocaleString(ResManager.loadKDString("预算审核", "ApproveBillEditPlugin_001", "epm-eb-formplugin", new Object[0])));
            }
        }

        // The plugin class name is cached so other code on the page can find which list plugin is
        // active.
        this.getPageCache().put("thisPluginNameKey", this.getClass().getName());
    }

    @Override
    public void initReportPlugin(String reporttype) {
        // An unknown or null report type matches neither branch, so abstractReportPlugin keeps its
        // current value, which is null on a fresh instance.
        if (BgTemplateTypeEnum.EBFIX.getNumber().equals(reporttype)) {

            if (BudgetFormHelper.isBudgetForm(this.getView())) {
                abstractReportPlugin = new BudgetFormFixReportProcess(this);
            }
            else {
                abstractReportPlugin = new FixReportProcess(this);
            }
        } else if (BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reporttype)) {

            if (BudgetFormHelper.isBudgetForm(getView())) {
                abstractReportPlugin = new BudgetFormDynamicReportProcess(this);
            } else {
                abstractReportPlugin = new DynamicReportProcess(this);
            }
        }
        if (this.abstractReportPlugin != null) {
            this.abstractReportPlugin.setView(this.getView());
            this.abstractReportPlugin.initialize();

            // The template, process and task process ids are restored from the page cache so the
            // rebuilt plugin points at the report that is already open.
            this.abstractReportPlugin.setTemplateId(IDUtils.toLong(this.getPageCache().get("current_rpt")));
            this.abstractReportPlugin.setProcessId(IDUtils.toLong(this.getPageCache().get("current_report_id")));
            this.abstractReportPlugin.setTaskProcessId(IDUtils.toLong(this.getPageCache().get("current_processid")));
            this.abstractReportPlugin.setProcessType(ProcessTypeEnum.REPORT.getNumber());
            // The relation graph member map arrives as a JSON string in the form's custom
            // parameters and is only set when present.
            Object pointMap = this.getView().getFormShowParameter().getCustomParam("relationGraphMemberMap");
            if (pointMap != null) {
                this.abstractReportPlugin.setRelationGraphPointMemberMap((Map)SerializationUtils
                        .fromJsonString((String)pointMap, Map.class));
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String key = e.getKey();
        if (StringUtils.equals(key, "billlist_entity")) {
            // The declared grid is swapped for a MyEntryGridControl so this plugin receives
            // hyperlink, data-bind and row-selection events. It pages by itself and reads its rows
            // through the filter list cache id.
            final MyEntryGridControl entryGrid = new MyEntryGridControl();
            entryGrid.setView(this.getView());
            entryGrid.setKey(key);
            entryGrid.setEntryKey(key);

            entryGrid.addHyperClickListener(this);
            entryGrid.setSplitPage(true);
            entryGrid.setCacheId(this.getFilterListCacheId());
            entryGrid.setSchemeObj(this.getSchemeObj());
            entryGrid.addDataBindListener(this);
            // Old rows are removed before new rows are added, so a row in both lists stays
            // selected. The selection is kept as a set of process ids in the "totalSelect" page
            // cache entry, so it is not tied to the rows of the current page.
            entryGrid.addSelectRowsListener(new SelectRowsEventListener() {
                public void selectRowsChange(SelectRowsEvent evt) {
                    List<Integer> newRows = evt.getNewRows();
                    List<Integer> oldRows = evt.getOldRows();

                    ReportPreparationListPlugin.this.clearOldSelectIds(oldRows);
                    ReportPreparationListPlugin.this.cacheSelectIds(newRows);
                }
            });
            Control oldGrid = e.getControl();

            // Some requests carry no control in the event, so the form tree is searched by key
            // instead.
            if (oldGrid == null) {
                oldGrid = this.findControl(key);
            }
            // Items, page size and init field are copied from the declared grid so the replacement
            // keeps the designed columns and paging. If no original grid is found, the new grid
            // starts with none of these.
            if (oldGrid instanceof EntryGrid) {
                entryGrid.getItems()
                        .addAll(((EntryGrid)oldGrid).getItems());
                entryGrid.setPageRow((((EntryGrid)oldGrid).getPageRow()));
                entryGrid.setInitField((((EntryGrid)oldGrid).getInitField()));
            }

            e.setControl(entryGrid);
        } else if (e.getKey().startsWith("formult`") || e.getKey().startsWith("showpath-name") || e.getKey().startsWith("cellf7")) {
            this.getReportProcessPlugin().onGetControl(e);
        }
    }

    private void clearOldSelectIds(List<Integer> oldRows) {
        // Does nothing when no selection is stored. Rows that no longer have an entry entity are
        // skipped.
        String totalSelect = this.getView().getPageCache().get("totalSelect");
        if (StringUtils.isNotEmpty(totalSelect)) {
            Set<Long> totalIds = (Set<Long>)SerializationUtils.deSerializeFromBase64(totalSelect);
            Set<Long> needRemoveIds = new HashSet<>(oldRows.size());
            for (Integer row : oldRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", row);
                if (entryRowEntity != null) {
                    needRemoveIds.add(entryRowEntity.getLong("process.id"));
                }
            }
            totalIds.removeAll(needRemoveIds);
            this.getView().getPageCache().put("totalSelect", SerializationUtils
                    .serializeToBase64(totalIds));
        }
    }

    private void cacheSelectIds(List<Integer> rows) {
        // Ids are merged into the stored set, so a row selected again is kept only once.
        Set<Long> ids = new HashSet<>(rows.size());
        for (Integer row : rows) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("billlist_entity", row);
            if (entryRowEntity != null) {
                ids.add(entryRowEntity.getLong("process.id"));
            }
        }

        String totalSelect = this.getView().getPageCache().get("totalSelect");
        Set<Long> totalIds = new HashSet<>(16);
        if (StringUtils.isNotEmpty(totalSelect)) {
            totalIds = (Set<Long>)SerializationUtils.deSerializeFromBase64(totalSelect);
        }
        totalIds.addAll(ids);

        this.getView().getPageCache().put("totalSelect", SerializationUtils.serializeToBase64(totalIds));
    }

    private Control findControl(String key) {
        FormRoot root = (FormRoot)this.getView().getRootControl();

        return findControl(key, root.getItems());
    }

    /**
     * Depth-first search through nested containers. The first control with a matching key wins,
     * and null is returned when none matches.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = findControl(key, ((Container)ctl).getItems());

                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }
}
