/*
 * Shows a tree of template catalogs and sheet mappings for one scheme, and embeds an
 * "eb_rpa_cellmapping" sub-form in a side panel for the selected sheet node. The tree is rebuilt
 * from the cached sheet mapping list when the form opens, when the display type changes and when a
 * search is entered, keeping the previous focus if that node still exists. Clicking a leaf closes
 * the previous sub-form and opens a new one, asking first when the page cache says the sub-form
 * has unsaved edits. Toolbar buttons are not handled here but forwarded to the sub-form as
 * simulated toolbar clicks, and the page cache holds the shared state: scheme id, model id,
 * current sub-page id, last clicked node and the modified flag.
 */
package kd.epm.eb.formplugin.regularreport.cellmapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.epm.eb.business.rpa.dao.RpaIntegrationDao;
import kd.epm.eb.common.ebcommon.common.util.BCMTreeUtils;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.formplugin.regularreport.cellmapping.dao.RegularCellMappingDao;
import kd.epm.eb.formplugin.regularreport.cellmapping.dto.EbSheetMappingDto;
import kd.epm.eb.formplugin.regularreport.cellmapping.enums.DisplayTypeEnum;

public class RegularCellMappingTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, MainPage {

    private static final Log logger = LogFactory.getLog(RegularCellMappingTreePlugin.class);

    public final static String TREEVIEW = "treeview";
    public final static String SEARCH = "searchap";
    public final static String ADVCONTOOLBARAP = "advcontoolbarap";
    public final static String SAVE = "advconsave";
    public final static String MAPPING = "advconmapping";
    public final static String EXCELMAPPING = "advconexcelmapping";
    public final static String DELETE = "advcondelete";
    public final static String REFRESH = "advconrefresh";
    /**
     * Item keys sent to the sub-form's own toolbar through FORMAT; btn_close is sent only when the
     * sub-form is being closed.
     */
    public final static String SUB_SAVE = "btn_save";
    public final static String SUB_MAPPING = "btn_mapping";
    public final static String SUB_EXCELMAPPING = "btn_excelmapping";
    public final static String SUB_DELETE = "btn_delete";
    public final static String SUB_REFRESH = "btn_refresh";
    public final static String SUB_EXIT = "btn_close";
    public final static String DISPLAYTYPE = "displaytype";
    public final static String FLEXPANELAP2 = "flexpanelap2";
    public final static String SCHEME_ID = "scheme";
    public final static String PARENT_FORM_ID = "parentformid";
    public static final String SHEET_MAPPING_ID = "sheetMappingId";
    /**
     * Page cache key for the page id of the sub-form currently shown; it is absent before the
     * first opening and after each close.
     */
    public final static String SUB_PAGE_ID = "subpageid";
    /**
     * Page cache key for the node id whose sub-form was last opened; clicking that same node again
     * does nothing.
     */
    public final static String LAST_NODE_ID = "lastnodeid";
    public static final String LEAF_NODE_IDS_ = "leafnodeids_";
    public final static String EB_REGRCELLMAPPING = "eb_regrcellmapping";
    public final static String EPM_EB_FORMPLUGIN = "epm-eb-formplugin";

    /**
     * Batch-invoke payload that calls itemClick on the sub-form's "toolbarap" control with the
     * item key put in for %s, e.g. btn_save, so the sub-form reacts as if its own button were
     * pressed.
     */
    public final static String FORMAT = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"%s\",\"\"],\"postData\":[{},[]]}]";

    /**
     * Page cache key for the sub-form's modified flag, kept as the string "true" or "false";
     * mapping, Excel mapping and delete set it to "true", while save resets it.
     */
    public static String HASMODIFY = "hasModify";
    public static String TRUE_STR = "true";
    public static String FALSE_STR = "false";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl(SEARCH);
        search.addEnterListener(this);
        TreeView treeView = this.getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
        // Listens for the toolbar items that are forwarded to the sub-form.
        this.addItemClickListeners(ADVCONTOOLBARAP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IPageCache pageCache = this.getPageCache();
        // The toolbar stays hidden until a leaf node's sub-form is opened.
        this.getView().setVisible(false, ADVCONTOOLBARAP);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Scheme and model ids arrive as custom parameters and are copied to the page cache, which
        // every later handler reads; Long.valueOf below throws if no scheme id was passed.
        String schemeIdStr = (String) formShowParameter.getCustomParam(SCHEME_ID);
        pageCache.put(SCHEME_ID, schemeIdStr);
        String modelIdStr = (String) (formShowParameter.getCustomParam("KEY_MODEL_ID"));
        pageCache.put("KEY_MODEL_ID", modelIdStr);
        // The first build uses the name display type and no search filter.
        this.refreshTree(Long.valueOf(schemeIdStr), null, DisplayTypeEnum.name.getCode());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (DISPLAYTYPE.equals(name)) {
            // Only the first change entry is read; the tree is rebuilt with the new display type
            // while keeping the text now in the search box.
            ChangeData changeSet = e.getChangeSet()[0];
            String newValue = (String) changeSet.getNewValue();
            IPageCache pageCache = this.getPageCache();
            String schemeStr = pageCache.get(SCHEME_ID);
            Search search = this.getControl(SEARCH);
            String searchKey = search.getSearchKey();
            this.refreshTree(Long.parseLong(schemeStr), searchKey, newValue);
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        Control source = (Control) searchEnterEvent.getSource();
        if (StringUtils.equals(source.getKey(), SEARCH)) {
            // Rebuilds the tree filtered by the entered text, under the display type currently
            // selected in the model.
            String searchText = searchEnterEvent.getText();
            IPageCache pageCache = this.getPageCache();
            String schemeStr = pageCache.get(SCHEME_ID);
            String displayType = (String) this.getModel().getValue(DISPLAYTYPE);
            this.refreshTree(Long.parseLong(schemeStr), searchText, displayType);
        }
    }

    /**
     * Handles a node switch in a fixed order: ignore a repeat click, validate the new leaf, settle
     * the old sub-form, then open the new one and record it as the last node.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), TREEVIEW)) {
            String curNodeId = (String) evt.getNodeId();
            IPageCache pageCache = this.getPageCache();
            String lastNodeId = pageCache.get(LAST_NODE_ID);
            if (StringUtils.equals(curNodeId, lastNodeId)) {
                return;
            }

            String schemeStr = pageCache.get(SCHEME_ID);
            Long schemeId = Long.valueOf(schemeStr);
            List<String> nodeIds = RegularCellMappingDao.getInstance().getLeafNodeIdsFromCache(schemeId, this.getPageCache());
            // A leaf whose check fails has already rebuilt the tree and shown its message, so the
            // switch stops here; non-leaf nodes skip the check.
            if (nodeIds.contains(curNodeId) && !checkTreeLeafNode(Long.valueOf(curNodeId), schemeId)) {
                return;
            }
            // Only a leaf can have had a sub-form open, so the old sub-form is saved or closed
            // only when the last node was a leaf.
            if (nodeIds.contains(lastNodeId)) {
                //检测最后一次是否有更改的内容
                if (hasModifyForSubPage()) {
                    // Button labels are keyed 2 and 6; the answer returns in confirmCallBack under
                    // "exitPage", which finishes or cancels the switch, so LAST_NODE_ID is not
                    // updated on this path.
                    Map<Integer, String> nameMap = new HashMap<>(2);
                    nameMap.put(2, ResManager.loadKDString("返回编辑", "RegularCellMappingTreePlugin_3", EPM_EB_FORMPLUGIN, new Object[0]));
                    nameMap.put(6, ResManager.loadKDString("保存并切换", "RegularCellMappingTreePlugin_4", EPM_EB_FORMPLUGIN, new Object[0]));
                    this.getView().showConfirm(ResManager.loadKDString("检测到您有更改的内容，是否保存后切换？", "RegularCellMappingTreePlugin_1", EPM_EB_FORMPLUGIN, new Object[0]),
                            "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("exitPage", this), nameMap);
                    return;
                }
                //不做保存
                exitSubPage();
            }
            // For a node that is not a leaf this only hides the toolbar, yet the node still
            // becomes the last node.
            openCurNodeSubPage();
            pageCache.put(LAST_NODE_ID, curNodeId);
        }

    }

    //打开模板穿透页面
    public void openCurNodeSubPage() {
        // Works from the tree's focused node rather than from an event argument, so callers must
        // have the target node focused first.
        TreeView treeView = this.getControl(TREEVIEW);
        String curNodeId = treeView.getTreeState().getFocusNodeId();
        IPageCache pageCache = this.getPageCache();
        String schemeStr = pageCache.get(SCHEME_ID);
        if (Objects.isNull(schemeStr)) {
            logger.error("schemeId is null");
            return;
        }
        Long schemeId = Long.valueOf(schemeStr);
        List<String> nodeIds = RegularCellMappingDao.getInstance().getLeafNodeIdsFromCache(schemeId, this.getPageCache());
        // Hidden first, so a non-leaf or invalid node leaves no toolbar showing for a sub-form
        // that was not opened.
        this.getView().setVisible(false, ADVCONTOOLBARAP);
        if (nodeIds.contains(curNodeId) && checkTreeLeafNode(Long.valueOf(curNodeId), schemeId)) {
            this.getView().setVisible(true, ADVCONTOOLBARAP);
            // The page id joins a 32-character hex UUID, the form id, this page's id and the node
            // id, e.g. <uuid>eb_rpa_cellmapping_<pageId>_1001 for node 1001, so each opening gets
            // a fresh id that is cached for forwarded commands and for closing.
            String subPageId = UUID.randomUUID().toString().replaceAll("-", "");
            String pageId = subPageId + "eb_rpa_cellmapping" + "_" + this.getView().getPageId() + "_" + curNodeId;
            this.getPageCache().put(SUB_PAGE_ID, pageId);
            boolean isZipExport = RpaIntegrationDao.getInstance().queryIsZipExport(Long.parseLong(schemeStr));
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.setPageId(pageId);
            formShowParameter.setFormId("eb_rpa_cellmapping");
            formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            formShowParameter.getOpenStyle().setTargetKey(FLEXPANELAP2);
            StyleCss styleCss = new StyleCss();
            styleCss.setHeight("100%");
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
            // Leaf node ids are sheet mapping ids and are passed on as SHEET_MAPPING_ID; the sheet
            // name is looked up in the same cached list.
            formShowParameter.setCustomParam("integrationId", Long.parseLong(schemeStr));
            formShowParameter.setCustomParam(SHEET_MAPPING_ID, Long.parseLong(curNodeId));
            formShowParameter.setCustomParam("isZipExport", String.valueOf(isZipExport));
            formShowParameter.setCustomParam("sheetName", getCurSheetName(curNodeId, schemeId));
            formShowParameter.setCustomParam(PARENT_FORM_ID, this.getClass().getName());
            // Long.parseLong throws here if no model id was cached when the form opened.
            formShowParameter.setCustomParam("KEY_MODEL_ID", Long.parseLong(pageCache.get("KEY_MODEL_ID")));
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Gate for toolbar clicks: false when no scheme id is cached or no node is focused, otherwise
     * the result of checkTreeLeafNode for the focused node.
     */
    public boolean beforeCheckItemClick() {
        TreeView treeView = this.getControl(TREEVIEW);
        String curNodeId = treeView.getTreeState().getFocusNodeId();
        IPageCache pageCache = this.getPageCache();
        String schemeStr = pageCache.get(SCHEME_ID);
        if (Objects.isNull(schemeStr)) {
            logger.error("schemeId is null");
            return false;
        }
        Long schemeId = Long.valueOf(schemeStr);
        if (StringUtils.isEmpty(curNodeId)) {
            return false;
        }
        return checkTreeLeafNode(Long.valueOf(curNodeId), schemeId);
    }

    /**
     * Asks the DAO to check the sheet mapping, and an empty message passes. A non-empty one drops
     * the cached leaf ids, clears the modified flag, closes any open sub-form without saving,
     * rebuilds the tree, hides the toolbar and shows the message as a tip.
     */
    public boolean checkTreeLeafNode(Long curNodeId, Long schemeId) {
        String msg = RegularCellMappingDao.getInstance().checkTemp(curNodeId);
        //根据节点id刷新当前树形菜单
        if (StringUtils.isNotEmpty(msg)) {
            RegularCellMappingDao.getInstance().removeLeafNodeCache(schemeId, this.getPageCache());
            this.getPageCache().put(HASMODIFY, FALSE_STR);
            IPageCache pageCache = this.getPageCache();
            String pageId = pageCache.get(SUB_PAGE_ID);
            if (StringUtils.isNotEmpty(pageId)) {
                setHasModify(FALSE_STR);
                exitSubPage();
            }
            Object displayType = this.getModel().getValue(DISPLAYTYPE);
            // Display type falls back to "1" when the model has none, and the search filter is
            // dropped.
            refreshTree(schemeId, null, displayType == null ? "1" : displayType.toString());
            this.getView().setVisible(false, ADVCONTOOLBARAP);
            this.getView().showTipNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string when the cached list is null or empty or holds no entry for the node
     * id; Collectors.toMap would throw if two entries shared a sheet mapping id.
     */
    private String getCurSheetName(String curNodeId, Long schemeId) {
        String sname = "";
        List<EbSheetMappingDto> ebSheetMappingDtos = RegularCellMappingDao.getInstance().queryEbSheetMappingDtoFromCache(schemeId, this.getPageCache());
        if (ebSheetMappingDtos != null && ebSheetMappingDtos.size() > 0) {
            Map<Long, EbSheetMappingDto> dtoMap = ebSheetMappingDtos.stream().collect(Collectors.toMap(v -> v.getSheetMappingId(), v -> v));
            EbSheetMappingDto dto = dtoMap.get(Long.parseLong(curNodeId));
            if (dto != null) {
                sname = dto.getSheetName();
            }
        }
        return sname;
    }

    /**
     * Every forwarded button first re-checks the focused node, so a failing check blocks the
     * action; item keys not listed in the switch are ignored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        //打开之前前置检测是否还是叶子节点
        if (!beforeCheckItemClick()) {
            return;
        }
        switch (itemKey) {
            case SAVE:
                saveSubPage();
                break;
            case MAPPING:
                mappingSubPage();
                break;
            case EXCELMAPPING:
                excelMappingSubPage();
                break;
            case DELETE:
                deleteMappingSubPage();
                break;
            case REFRESH:
                refreshSpread();
                break;
        }
    }

    /**
     * With unsaved edits a confirm is shown, and its "refreshSpread" callback repeats the reset
     * below; otherwise the sub-form is closed without saving and reopened for the focused node.
     */
    private void refreshSpread() {
        //检测最后一次是否有更改的内容
        if (hasModifyForSubPage()) {
            Map<Integer, String> nameMap = new HashMap<>();
            nameMap.put(2, ResManager.loadKDString("返回编辑", "RegularCellMappingTreePlugin_5", EPM_EB_FORMPLUGIN, new Object[0]));
            nameMap.put(6, ResManager.loadKDString("确认刷新", "RegularCellMappingTreePlugin_6", EPM_EB_FORMPLUGIN, new Object[0]));
            this.getView().showConfirm(ResManager.loadKDString("检测到您有未保存的更改内容，是否确认刷新？确认刷新将不保存当前更改。", "RegularCellMappingTreePlugin_2", EPM_EB_FORMPLUGIN, new Object[0]),
                    "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, new ConfirmCallBackListener("refreshSpread", this), nameMap);
            return;
        }
        //不做保存
        setHasModify(FALSE_STR);
        exitSubPage();
        openCurNodeSubPage();
    }

    @Override
    public void dispatchMsg(IFormView curview, CommandParam com) {
        if (curview == null) {
            return;
        }
        FormViewPluginProxy curproxy = curview.getService(FormViewPluginProxy.class);
        if (curproxy == null) {
            return;
        }
        IPageCache pageCache = null;
        for (IFormPlugin pl : curproxy.getPlugIns()) {
            if (AbstractFormPlugin.class.isAssignableFrom(pl.getClass())) {
                pageCache = AbstractFormPlugin.class.cast(pl).getPageCache();
            }
        }
        if (pageCache == null) {
            return;
        }
        String cache = pageCache.get("pagePool");
        Map<String, String> map = new HashMap<>();
        // Without an existing pool the map starts empty, so the first dispatch creates it.
        if (cache != null) {
            map = SerializationUtils.fromJsonString(cache, Map.class);
        }

        String receiver = com.getReceiver();
        // The key is this page's cached sub-page id, which is null when no sub-form is open.
        map.put(this.getPageCache().get("subpageid"), receiver);
        pageCache.put("pagePool", SerializationUtils.toJsonString(map));
        MainPage.super.dispatchMsg(curview, com);
    }

    /**
     * Each of these four methods sends one toolbar click to the cached sub-page id through
     * EbActionInvoker and then updates the modified flag: save clears it, while mapping, Excel
     * mapping and delete mark it.
     */
    public void saveSubPage() {
        IPageCache pageCache = this.getPageCache();
        String subPageId = pageCache.get(SUB_PAGE_ID);
        String params = String.format(FORMAT, SUB_SAVE);
        EbActionInvoker.getInstance(getView()).innerBatInvoke(subPageId, params);
        pageCache.put(HASMODIFY, FALSE_STR);
    }

    public void mappingSubPage() {
        IPageCache pageCache = this.getPageCache();
        String subPageId = pageCache.get(SUB_PAGE_ID);
        String params = String.format(FORMAT, SUB_MAPPING);
        EbActionInvoker.getInstance(getView()).innerBatInvoke(subPageId, params);
        // Marking the flag makes a later node switch or refresh ask for confirmation.
        pageCache.put(HASMODIFY, TRUE_STR);
    }

    public void excelMappingSubPage() {
        IPageCache pageCache = this.getPageCache();
        String subPageId = pageCache.get(SUB_PAGE_ID);
        String params = String.format(FORMAT, SUB_EXCELMAPPING);
        EbActionInvoker.getInstance(getView()).innerBatInvoke(subPageId, params);
        pageCache.put(HASMODIFY, TRUE_STR);
    }

    public void deleteMappingSubPage() {
        IPageCache pageCache = this.getPageCache();
        String subPageId = pageCache.get(SUB_PAGE_ID);
        String params = String.format(FORMAT, SUB_DELETE);
        EbActionInvoker.getInstance(getView()).innerBatInvoke(subPageId, params);
        pageCache.put(HASMODIFY, TRUE_STR);
    }

    //退出穿透页面
    private void exitSubPage() {
        // Sends btn_close to the sub-form and forgets its page id and modified flag, so later
        // checks see no open sub-form and no unsaved edits.
        IPageCache pageCache = this.getPageCache();
        String pageId = pageCache.get(SUB_PAGE_ID);
        String params = String.format(FORMAT, SUB_EXIT);
        EbActionInvoker.getInstance(this.getView()).innerBatInvoke(pageId, params);
        // This visibility does not last: every caller afterwards either calls openCurNodeSubPage,
        // which hides the toolbar unless a valid leaf opens, or hides it itself.
        this.getView().setVisible(true, new String[]{ADVCONTOOLBARAP});
        pageCache.remove(SUB_PAGE_ID);
        pageCache.remove(HASMODIFY);
    }

    /**
     * Finishes the two confirms: "exitPage" from a node switch and "refreshSpread" from the
     * refresh button.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        switch (callBackId) {
            case "exitPage":
                // On Yes the old sub-form is saved and closed and the focused node's sub-form is
                // opened; any other answer keeps the old sub-form, so tree focus is moved back to
                // the last node.
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    //保存
                    saveSubPage();
                    //退出穿透页面
                    exitSubPage();
                    //打开当前表页的穿透页面
                    openCurNodeSubPage();
                    //更新lastNodeId
                    TreeView treeView = this.getControl(TREEVIEW);
                    // The focused node is recorded as the last node, as treeNodeClick does on a
                    // switch without a confirm.
                    String focusNodeId = treeView.getTreeState().getFocusNodeId();
                    this.getPageCache().put(LAST_NODE_ID, focusNodeId);
                    break;
                }
                //不做保存
                String lastNodeId = this.getPageCache().get(LAST_NODE_ID);
                //刷新编辑树上的选中模板
                setFocusNode(lastNodeId);
                break;
            case "refreshSpread":
                // On Yes the unsaved edits are discarded by clearing the flag and reopening the
                // sub-form; other answers leave everything as it is.
                if (MessageBoxResult.Yes.equals(mbce.getResult())) {
                    setHasModify(FALSE_STR);
                    exitSubPage();
                    openCurNodeSubPage();
                }
                break;
        }
    }

    /**
     * Only the exact string "true" counts as modified; a missing flag means no edits.
     */
    private boolean hasModifyForSubPage() {
        IPageCache pageCache = this.getPageCache();
        String hasModify = pageCache.get(HASMODIFY);
        return TRUE_STR.equals(hasModify);
    }

    /**
     * Clears the local flag, then sends a "refreshSpread" command carrying the argument to
     * eb_rpa_cellmapping through dispatchMsg; every shown caller passes FALSE_STR.
     */
    private void setHasModify(String hasModify) {
        getPageCache().put(HASMODIFY, FALSE_STR);
        CommandParam com = new CommandParam(EB_REGRCELLMAPPING, "eb_rpa_cellmapping", "refreshSpread", new Object[]{hasModify});
        this.dispatchMsg(this.getView(), com);
    }

    /**
     * Replaces all tree nodes with a fresh build from the filtered cached list, then refocuses the
     * node that had focus before, or the root if that node was filtered out. E.g. with sheet 1001
     * focused, a search that excludes it leaves the root focused.
     */
    public void refreshTree(Long schemeId, String searchText, String displayType) {
        TreeView treeView = this.getControl(TREEVIEW);
        // Focus is captured before the nodes are replaced, so it can be restored afterwards.
        Map<String, Object> focusNodeMap = treeView.getTreeState().getFocusNode();
        List<EbSheetMappingDto> sheetMappingDTOS = searchEbSheetMappingDto(schemeId, searchText, displayType);
        TreeNode root = convertRootNode(sheetMappingDTOS, displayType);
        //重载数据
        treeView.deleteAllNodes();
        treeView.addNode(root);
        String focusNodeId = null;
        if (focusNodeMap != null) {
            focusNodeId = (String) focusNodeMap.get("id");
        }
        //设置之前选中的模板
        TreeNode focusNode = root.getTreeNode(focusNodeId);
        if (focusNode == null) {
            treeView.focusNode(root);
        } else {
            treeView.focusNode(focusNode);
        }
    }

    /**
     * Rebuilds a tree model from the current search text and display type only to locate the node;
     * the view's nodes are not replaced and only its focus moves, falling back to the root when
     * the id is not found.
     */
    private void setFocusNode(String focusNodeId) {
        TreeView treeView = this.getControl(TREEVIEW);
        String schemeStr = this.getPageCache().get(SCHEME_ID);
        Search search = this.getControl(SEARCH);
        String searchText = search.getSearchKey();
        String displayType = (String) this.getModel().getValue(DISPLAYTYPE);
        List<EbSheetMappingDto> sheetMappingDTOS = searchEbSheetMappingDto(Long.valueOf(schemeStr), searchText, displayType);
        TreeNode root = convertRootNode(sheetMappingDTOS, displayType);
        //设置之前选中的模板
        TreeNode focusNode = root.getTreeNode(focusNodeId);
        if (focusNode == null) {
            treeView.focusNode(root);
        } else {
            treeView.focusNode(focusNode);
        }
    }

    /**
     * Blank search text returns the cached list unfiltered; otherwise each entry decides whether
     * it matches under the chosen display type.
     */
    public List<EbSheetMappingDto> searchEbSheetMappingDto(Long schemeId, String searchText, String displayType) {
        List<EbSheetMappingDto> sheetMappingDTOS = RegularCellMappingDao.getInstance().queryEbSheetMappingDtoFromCache(schemeId, getPageCache());
        if (StringUtils.isNotBlank(searchText)) {
            sheetMappingDTOS = sheetMappingDTOS.stream().filter(
                    data -> data.searchText(DisplayTypeEnum.getDisplayType(displayType), searchText)).collect(Collectors.toList());
        }
        return sheetMappingDTOS;
    }

    /**
     * A null or empty list yields only the root. Otherwise catalog rows come before template rows
     * in a flat list of id, parentid, number, name and type maps, which is passed to
     * BCMTreeUtils.setEntryNode with head id "0" and then to spreadAllNode.
     */
    public TreeNode convertRootNode(List<EbSheetMappingDto> sheetMappingDTOS, String displayType) {
        TreeNode root = initRootNode();
        if (CollectionUtils.isEmpty(sheetMappingDTOS)) {
            return root;
        }
        //构造成[{id, parentId, number, name, type}]成树节点
        List<Map<String, String>> treeList = new ArrayList<>(16);
        //构造目录树节点
        buildCatalogTreeNode(treeList, sheetMappingDTOS);
        //构造表样节点
        buildTempTreeNode(treeList, sheetMappingDTOS, displayType);
        //构造根据数据描述树
        String headid = "0";
        BCMTreeUtils.setEntryNode(root, treeList, headid);
        BCMTreeUtils.spreadAllNode(root);
        return root;
    }

    public TreeNode initRootNode() {
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setText(ResManager.loadKDString("模板分类", "RegularCellMappingTreePlugin_0", EPM_EB_FORMPLUGIN, new Object[0]));
        // The root's id "0" is the parentid that the catalog and template builders give to
        // top-level rows.
        root.setId("0");
        root.setLeaf(false);
        root.setIsOpened(true);
        return root;
    }

    public void buildCatalogTreeNode(List<Map<String, String>> treeList, List<EbSheetMappingDto> dtos) {
        //这里根据模板目录构造catalog树节点
        Map<String, EbSheetMappingDto> catalogs = dtos.stream().collect(Collectors.toMap(EbSheetMappingDto::getTempCatalogId, v->v, (v1, v2)->v1));
        for (EbSheetMappingDto v : catalogs.values()) {
            // The catalog numbered "root" gets no node; its children are placed directly under the
            // tree root.
            if (v.getTempCatalogNumber().equals("root")) {
                continue;
            }
            Map<String, String> memberMap = new HashMap<>(12);
            memberMap.put("id", v.getTempCatalogId());
            memberMap.put("number", v.getTempCatalogNumber());
            memberMap.put("name", v.getTempCatalogName());
            memberMap.put("parentid", v.getTempCatalogParentId());
            // Example: catalog B sits under catalog A, and A sits directly under the "root"
            // catalog, so A gets parentid "0" and B keeps A. If A held no sheet mapping it would
            // be missing from the map, and B would be attached to the tree root instead.
            if (!catalogs.containsKey(v.getTempCatalogParentId())
                    || "root".equals(catalogs.get(v.getTempCatalogParentId()).getTempCatalogNumber())) {
                //没有父模板目录, 直接挂在根节点下面
                memberMap.put("parentid", "0");
            }
            memberMap.put("type", "catalog");
            treeList.add(memberMap);
        }
    }

    public void buildTempTreeNode(List<Map<String, String>> treeList, List<EbSheetMappingDto> dtos, String displayType) {
        //这里根据sheet mapping构造template 树节点
        DisplayTypeEnum displayTypeEnum = DisplayTypeEnum.getDisplayType(displayType) == null ?
                DisplayTypeEnum.name : DisplayTypeEnum.getDisplayType(displayType);
        for (EbSheetMappingDto dto : dtos) {
            Map<String, String> memberMap = new HashMap<>(12);
            // Template node ids are sheet mapping ids, which the click and open code parse back
            // with Long.valueOf.
            memberMap.put("id", String.valueOf(dto.getSheetMappingId()));
            memberMap.put("number", dto.getTempNumber());
            memberMap.put("name", dto.getNodeShowText(displayTypeEnum));
            // Sheets in the "root" catalog hang under the tree root, and all others under their
            // catalog's node.
            memberMap.put("parentid", "root".equals(dto.getTempCatalogNumber()) ? "0" : dto.getTempCatalogId());
            memberMap.put("type", "scheme");
            treeList.add(memberMap);
        }
    }
}
