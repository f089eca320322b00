/*
 * Drives a form for managing data sets and their Account members. The screen has four parts: a
 * left tree of catalogs and data sets, a bill list of data sets shown for catalog nodes, an entry
 * listing the focused data set's dimensions, and a tree entry of Account members. UI events (tree
 * clicks, toolbar items, buttons, hyperlinks, search enter) either refresh these views or open
 * popup forms. Those popups return through closedCallBack, which switches on the action id to save
 * and refresh. Shared state lives in the page cache: the serialized left tree under treelist, the
 * focused node, the model id, the Account dimension id, search positions and cut state. Member
 * edits go through IAction objects built in getAction.
 */
package kd.epm.eb.formplugin.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.servicehelper.SearchHelper;
import kd.epm.eb.business.utils.DatasetCheckUtil;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.DataSetPresetDimEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.DataSetAddDimEvent;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.model.MemberInfo;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.rule.edit.OpenRulePojo;
import kd.epm.eb.common.rule.edit.OpenRulePojoTypeEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.excelImport.POIUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.cube.dimension.ImportAndExport.Export.AccountMemberExport;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.AbstractDimFormPlugin;
import kd.epm.eb.formplugin.dimension.action.ActionFactory;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.formplugin.dimension.action.MemberCustomPropertyAction;
import kd.epm.eb.formplugin.dimension.action.MemberCutAction;
import kd.epm.eb.formplugin.dimension.action.MemberDownAction;
import kd.epm.eb.formplugin.dimension.action.MemberPasteAction;
import kd.epm.eb.formplugin.dimension.action.MemberSortAction;
import kd.epm.eb.formplugin.dimension.action.MemberUpAction;
import kd.epm.eb.formplugin.rulemanage.eventbus.RuleEvent;
import kd.epm.eb.formplugin.rulemanage.eventbus.RuleEventTypeEnum;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.formplugin.utils.BizRuleGroup.DataSetTreeCommon;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.formplugin.utils.OpenMenuPageUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * 科目管理功能，与维度管理一样
 */
public class DataSetListPlugin extends AbstractDimFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener, EntryGridBindDataListener {
    /**
     * Used by downAndUpMember to write the statistics collected while moving a member.
     */
    public static final Log log = LogFactory.getLog(DataSetListPlugin.class);

    /**
     * Item keys of the member toolbar, matched in itemClick and getAction. BTN_ADD_MEMBER and
     * BTN_ADD_LEVEL are also passed as close-callback ids of the member editor, but closedCallBack
     * only reacts to BTN_ADD_MEMBER.
     */
    private static final String BTN_ADD_MEMBER = "baritemaddsub";
    private static final String BTN_ADD_LEVEL = "baritemaddlevel";
    private static final String BTN_DEL_MEMBER = "baritemdel";
    private static final String BTN_REFRESH = "baritemrefresh";
    private static final String BTN_CLOSE = "baritemclose";
    private static final String BTN_CUT = "baritemcut";
    private static final String BTN_PASTE = "baritempaste";

    /**
     * Registered as click keys and handled as toolbar items in itemClick. They are reused as
     * close-callback ids of the Account F7, so closing it refreshes members and the list.
     */
    private static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_ENABLE = "btn_enable";
    private static final String BTN_CUSTOM_PROPERTY = "barcustomproperty";
    /**
     * Page-cache key holding the data set id where the last cut was made. memberCutAndPaste
     * refuses a paste unless the focused data set equals it, and clearCutCache removes it.
     */
    private static final String CACHE_DATASET_ID = "cache-dataset-id";
	private static final String BILLLISTAP = "billlistap";

    /**
     * Page-cache keys handed to DataSetTreeCommon. HEADNODEID is compared in showFormCatalog so
     * that the root catalog cannot be edited.
     */
    private static final String FOCUSNODEID = "focusnodeid";
    private static final String HEADNODEID = "headnodeid";

	
    /**
     * Page-cache key for the Account dimension id resolved by getAndCacheDimId. modelChanged sets
     * it to null so the next call queries the new model.
     */
    public static final String KEY_DIM_ID = "KEY_DIM_ID";

    /**
     * Reset to null by modelChanged together with the other model-scoped cache entries.
     */
    public static final String ACCOUNTDIM ="ACCOUNTDIM";


    
    /**
     * Action ids of the catalog, data set and dimension popups. closedCallBack switches on them to
     * decide what to save and which views to rebuild.
     */
    private static final String ADD_CATALOG_CLOSECALLBACK = "ADD_CATALOG_CLOSECALLBACK";
    private static final String ADD_DATASET_CLOSECALLBACK = "ADD_DATASET_CLOSECALLBACK";
    private static final String ADD_DIM_CLOSECALLBACK = "addDimension";
    private static final String ADD_DIM_CLOSECALLBACK_NO_DEAL = "addDimensionNoDeal";

    
    //右树
	private static final String TREEENTRYENTITY = "treeentryentity";
	/**
	 * Grid of the focused data set's dimensions, with columns dimname, dimnumber and issysset.
	 * TREEENTRYENTITY holds the Account member tree shown beside it.
	 */
	private static final String ENTRYENTITY = "entryentity";
	private static final String ADVCONTOOLBARAP = "advcontoolbarap";
	private static final String TOOLBARAP = "toolbarap";


	/**
	 * Left tree of catalogs and data sets. Its focus node id is the current selection that almost
	 * every method reads through getCurrentNodeId.
	 */
	protected static final String TREEVIEWAP = "treeviewap";

    public static final String MODELSWITCH = "modelswitch";

    /**
     * Label that shows the model name, set on load and after the model F7 closes.
     */
    public static final String MODELLABEL = "modellabel";



    /**
     * Page-cache keys for search state. rowlist holds the JSON list of matched member ids,
     * rowcount the index of the current hit in that list, and allshowrowid the set of rows shown
     * by the last search. clearSearchCache removes all three.
     */
    private static String allshowrowid = "allshowrowid";
    private static String rowlist = "rowlist";
    private static String rowcount = "rowcount";

    private static final String TREE_MAPKEY_CATEGORY = "catalog";
    
    private static final String TREE_MAPKEY_DATA = "dataset";
    private static final String TREE_MAPKEY_TYPE = "type";

    /**
     * Columns copied into the member tree entry by fillTreeEntryEntityUserSeq.
     * getPropertiesAndLeaf adds isleaf to a copy for the search path.
     */
    private static final List<String> proArr = Arrays.asList("number", "shownumber", "name", "aggoprt", "storagetype", "drcrdirect", "metricdatatype", "initdatabytime", "defaultmetricname", "ctview", "ctformula", "modifier", "modifytime", "disable","description");

    /**
     * Counts consecutive double clicks on the modifytime column. The sixth resets it to 0 and asks
     * whether to re-sort, and a double click on any other column also resets it.
     */
    private static int doubleClick = 0;
    @Override
    public void initialize() {
        super.initialize();
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
    
        treeEntry.addHyperClickListener(this);
        treeEntry.addCellClickListener(new CellClickListener() {
            @Override
            public void cellClick(CellClickEvent event) {

            }
            @Override
            public void cellDoubleClick(CellClickEvent event) {
                // Only the modifytime column counts toward the re-sort gesture. Single clicks are
                // ignored entirely.
                if("modifytime".equals(event.getFieldKey())){
                    doubleClick++;
                    if(doubleClick > 5){
                        doubleClick = 0;
                        beforeSortMember();
                    }
                }else {
                    doubleClick = 0;
                }

            }
        });
        treeEntry.addDataBindListener(this);


    }


    /**
     * Sets the treeiserpcontrol flag on each bound member row before display. It collects the row
     * numbers and asks ErpMappingRelationService which of them are controlled for the member
     * entity. The entity is the view-member entity when the manager info carries a view id.
     * Otherwise it is membermodel + "_" + dimension number, so a membermodel X and number Account
     * give X_Account.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Nothing is bound for a null event or an empty row list, so no service lookup runs.
        if (e == null || e.getRows() == null || e.getRows().isEmpty()) {
            return;
        }
        Set<String> numbers = new HashSet<>(e.getRows().size());
        e.getRows().forEach(f -> numbers.add(f.getDataEntity().getString("number")));
        Long viewId = getDimManagerInfo().getViewId();
        String entitynumber = getDimManagerInfo().getDimension().getMembermodel();
        if (IDUtils.isNotNull(viewId)) {
            entitynumber = BizEntityLoadProperty.MEMBER_VIEWMEMBER.getEntityNumber();
        } else {
            entitynumber = entitynumber + "_" + getDimManagerInfo().getDimension().getNumber();
        }
        // One batch lookup for all bound numbers instead of one call per row.
        Set<String> controlledNumbers = ErpMappingRelationService.getInstance().getControlledNumbers(entitynumber, getDimManagerInfo().getModelId(), numbers);

        for (RowDataEntity row : e.getRows()) {
            // A row gets "1" only when its number is in the returned set and its data entity has
            // the treeiserpcontrol property. A null set sends every row to the "0" branch.
            if (controlledNumbers != null && controlledNumbers.contains(row.getDataEntity().getString("number"))
                    && row.getDataEntity().containsProperty("treeiserpcontrol"))
            {
                row.getDataEntity().set("treeiserpcontrol", "1");
            } else {
                row.getDataEntity().set("treeiserpcontrol", "0");
            }
        }
        // Tells the grid to send the rows again so the flags set above reach the client.
        e.setReloadRows(true);
    }


    /**
     * Only asks for confirmation. The sort itself runs in confirmCallBack under id
     * sortMemberConfirmBack, which getAction maps to MemberSortAction.
     */
    protected void beforeSortMember() {
        String description = ResManager.loadKDString("是否重新按编码顺序生成当前选择的维度成员及兄弟成员的显示顺序？"
                    ,"DataSetListPlugin_77","epm-eb-formplugin",new Object[0]);
        getView().showConfirm(description, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("sortMemberConfirmBack", this));
    }
    @Override
    public void registerListener(EventObject e) {
        // Registers buttons, the three toolbars, the model F7, the left tree, the dimension-grid
        // hyperlinks, tab switching, the search box and the bill list pager and filter. Several of
        // these route back into the same refresh methods.
        super.registerListener(e);
        this.addClickListeners(new String[] { "btnaddcatalog", "btnadd", "btnedit", "btndel","imageup","imagedown","modelswitch" });
        this.addItemClickListeners(TOOLBARAP,ADVCONTOOLBARAP,"toolbarap1");
        this.addClickListeners(BTN_DISABLE,BTN_ENABLE);

        BasedataEdit model = (BasedataEdit) this.getView().getControl("model");
        model.addBeforeF7SelectListener(this);
        
        TreeView tree =(TreeView)this.getView().getControl(TREEVIEWAP);
        // A left-tree click is routed through treeViewMapTreeNodeClick, which rebuilds both the
        // member side and the dimension entry.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                treeViewMapTreeNodeClick(evt.getNodeId().toString());
            }
        });
        
        EntryGrid entryGrid =(EntryGrid)this.getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
        Tab tab = (Tab) this.getControl("tabap");
        // The dimension tab hides the member-only tools and panel, and any other tab shows them
        // again. Hiding keeps member actions out of reach while dimensions are edited.
        tab.addTabSelectListener(evt -> {
            String key = evt.getTabKey();
            if("dimtab".equalsIgnoreCase(key)){
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap3", "baritemaddsub", "baritemdel", "baritemcut", "baritemup", "baritemsysimp","baritembatchupdate","barimportcc","btn_disable","btn_enable"});
            }else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap3", "baritemaddsub", "baritemdel", "baritemcut", "baritemup", "baritemsysimp","baritembatchupdate","barimportcc","btn_disable","btn_enable"});
            }
        });
        Search se = (Search) this.getControl("searchap");
        // Search starts from the first selected member row, or row 0 when none is selected. That
        // row's id tells Search where to continue finding the next hit.
        se.addEnterListener(evt -> {
            int selectRow = 0;
            TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
            int[] rows =  treeEntry.getSelectRows();
            if(rows.length > 0){
                selectRow = rows[0];
            }
            DynamicObject select = this.getModel().getEntryRowEntity("treeentryentity", selectRow);
            // An empty member entry gets a tip that depends on the focused node. Outside a data
            // set the user is told to search inside one, and inside an empty data set to add
            // accounts first.
            if(select == null){
                TreeNode node = getSelectedNode(getCurrentNodeId());
                if (node == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请在数据集中进行搜索。", "DataSetListPlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                Map<String, String> dataMap = (Map<String, String>) node.getData();
                String type = dataMap.get("type");
                if (StringUtils.isEmpty(type)) {
                    return;
                }
                if (!"dataset".equals(type)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请在数据集中进行搜索。", "DataSetListPlugin_0", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                this.getView().showTipNotification(ResManager.loadKDString("请添加科目。", "DataSetListPlugin_1", "epm-eb-formplugin", new Object[0]));
                return;
            }
            String selectPk = select.getString("id");
            // Blank text only prompts. Other text is lower-cased and trimmed before Search runs.
            if (evt.getText() == null || "".equals(evt.getText())) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称，按回车键确认。", "DataSetListPlugin_2", "epm-eb-formplugin", new Object[0]));
            } else {
                Search(evt.getText().toLowerCase().trim(), selectRow, selectPk);
            }

        });


        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        // Paging re-applies the node filter through refreshBillList, so page changes keep
        // following the focused tree node.
        billList.addPagerClickListener(evt -> refreshBillList());


        // Each time the list builds its query this listener adds the catalog filter for the
        // focused node. The list therefore stays scoped even on refreshes it starts itself.
        billList.addSetFilterListener(evt -> {
            QFilter qFilter1 = getQFilter(getCurrentNodeId());
            evt.getQFilters().add(qFilter1);
        });
        
    }

    public void treeViewMapTreeNodeClick(String nodeIdString) {

        // Blank ids are ignored. The id is cached under FOCUSNODEID, then treeOnClick rebuilds the
        // right side from the tree's own focus state and refreshDimEntry reloads the dimension
        // grid. closedCallBack also calls this after a new data set is created.
        if (org.apache.commons.lang3.StringUtils.isBlank(nodeIdString)) {
            return;
        }
        TreeView tree =(TreeView)this.getView().getControl(TREEVIEWAP);
        this.getPageCache().put(FOCUSNODEID, nodeIdString);
        this.treeOnClick(tree);
        refreshDimEntry();
    }

    /**
     * Re-applies getQFilter for the focused node, clears the selection and reloads the list. The
     * selection is cleared because row choices from the old filter would not match the new rows.
     */
    protected void refreshBillList() {
        String nodeId = getCurrentNodeId();
        QFilter qFilter1 = getQFilter(nodeId);
        BillList billList = (BillList) this.getView().getControl(BILLLISTAP);
        billList.setFilter(qFilter1);
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * Builds the data set list filter for a tree node. No node yields catalog = -1. A node without
     * a parent id (the root) shows every data set of the model. Any other node shows data sets
     * whose catalog is in getNodeAllChildId, that is the node plus catalogs whose longname
     * contains its id.
     */
    protected QFilter getQFilter(String nodeId) {
        QFilter qFilter;
        if (null == nodeId) {
            qFilter = new QFilter("catalog", QCP.equals, -1);
        } else {
            TreeNode root = getCacheLefTreeRoot();
            TreeNode node = root.getTreeNode(nodeId, 20);
            if (null!=node && StringUtils.isEmpty(node.getParentid())){
                return  new QFilter("model", "=", getModelId());
            }
            List<Long> childNodeIds = getNodeAllChildId(nodeId);
            if (!childNodeIds.isEmpty()) {
                qFilter = new QFilter("catalog", "in", childNodeIds);
            } else {
                qFilter = new QFilter("catalog", QCP.equals, -1);
            }
        }
        return qFilter;
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        // Resolves the model from the user's last selection. Without one, the list is hidden and
        // nothing else loads. getModelIdAfterCreateNewData lets subclasses replace the id before
        // it is used.
        Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false);
        if (IDUtils.isNull(modelId)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{BILLLISTAP});
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "DataSetListPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        modelId = getModelIdAfterCreateNewData(modelId);
        this.getModel().setValue("model", modelId);
        // propertyChanged compares the F7 value with this entry to skip reloading a model that is
        // already shown.
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());

        // modelChanged rebuilds the tree and list, then the dimension grid is loaded and the
        // Account dimension id cached before the first member action needs it.
        modelChanged(modelId);
        refreshDimEntry();

        getAndCacheDimId();
        
        getView().updateView(TREEENTRYENTITY);
        // The form starts in catalog mode: member tools, tabs and the model field are hidden, the
        // bill list is shown, and the ctview and ctformula columns stay hidden.
        getView().setVisible(Boolean.FALSE, new String[]{"tabap", "baritemaddsub", "baritemdel", "writerule", "rulelist", "baritemcut", "baritemup", "baritemsysimp","baritembatchupdate","barimportcc", "model","btn_disable","btn_enable","barcustomproperty"});
        getView().setVisible(Boolean.TRUE, new String[]{BILLLISTAP});
        getView().setVisible(Boolean.FALSE, new String[]{"ctview", "ctformula"});
        
        
        //展示体系名称
        DynamicObject modelDy = (DynamicObject)getModel().getValue("model");
        // The label falls back to an empty name when the model field is unset.
        String modelName = "";
        if(modelDy != null) {
            modelName = modelDy.getString("name");
        }
        ((Label)this.getControl(MODELLABEL)).setText(modelName);
        
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Any result other than Yes is ignored. Member delete, paste and sort are re-run through
        // executeAction with true as the second argument. Catalog deletion, data set deletion and
        // dimension removal are carried out below once confirmed.
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        switch (evt.getCallBackId()){
            case "delMemberConfirmBack":
            case "pasteMemberConfirmBack":
            case "sortMemberConfirmBack":
                executeAction(evt.getCallBackId(),true);
                break;
            default:
                break;
        }
        if ("delete_comfirm".equals(evt.getCallBackId()) || "paste_comfirm".equals(evt.getCallBackId())) {
           
        } else if ("delete_catalog".equals(evt.getCallBackId())) {
            String currentNodeId = getCurrentNodeId();
            deleteCatalog(currentNodeId);
        } else if ("delete_dataset".equals(evt.getCallBackId())) {
            // The data set checks are repeated at confirm time. It is refused if it still has
            // account members, or if a bgm_targetscheme record points to it through bizmodel.
            String currentNodeId = getCurrentNodeId();

            if (existAccountInDataSet(currentNodeId, String.valueOf(getModelId()))) {
                getView().showTipNotification(ResManager.loadKDString("数据集下存在科目成员，无法删除。", "DataSetListPlugin_4", "epm-eb-formplugin", new Object[0]));
            } else if (isDataSetQuote(currentNodeId)) {
                getView().showTipNotification(ResManager.loadKDString("数据集已被引用，不允许删除。", "DataSetListPlugin_76", "epm-eb-formplugin", new Object[0]));
            } else {
                deleteDataSet(currentNodeId);
                refreshList();
            }
        } else if("delete_dimNoAccount".equalsIgnoreCase(evt.getCallBackId())){
            // Dimension removal after confirmation. The selected grid rows are removed between
            // beginInit and endInit. saveDims then writes the remaining dimensions to eb_dataset
            // and updates the cube.
            setTab(false);
            EntryGrid eg = (EntryGrid) this.getControl("entryentity");
            int[] rows = eg.getSelectRows();
            if(rows.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DataSetListPlugin_5", "epm-eb-formplugin", new Object[0]));
                return;
            }
            DynamicObject dim = (DynamicObject) this.getModel().getValue("dimname", rows[0]);
            this.getModel().beginInit();
            this.getModel().deleteEntryRows("entryentity", rows);
            this.getModel().endInit();
            this.getView().updateView("entryentity");
            this.saveDims();
            dealDeleteDim(dim);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DataSetListPlugin_6", "epm-eb-formplugin", new Object[0]));
        }
    }
    
    /**
     * True when any bgm_targetscheme record has bizmodel equal to the data set id. The id string
     * must parse as a long.
     */
    private boolean isDataSetQuote(String dataSetId){
        return  QueryServiceHelper.exists("bgm_targetscheme",new QFilter("bizmodel","=",
		        Long.parseLong(dataSetId)).toArray());
    }

    public void clearCache() {
        // Drops both search positions and cut state. Member reloads and actions call this so
        // cached row indices or cut ids from an older tree are not reused.
        clearSearchCache();
        clearCutCache();
    }

    /**
     * 清除搜索缓存
     */
    protected void clearSearchCache() {
        this.getPageCache().remove(allshowrowid);
        this.getPageCache().remove(rowlist);
        this.getPageCache().remove(rowcount);
    }

    /**
     * 清除剪切
     */
    protected void clearCutCache() {
        // Removing CACHE_DATASET_ID also makes a later paste fail the data set check in
        // memberCutAndPaste until a new cut is made.
        this.getPageCache().remove("cutMemberIds");
        this.getPageCache().remove("cutViewMemberIds");
        this.getPageCache().remove(CACHE_DATASET_ID);
    }
    
    private void dealDeleteDim(DynamicObject dim){
        if(dim == null){
            return;
        }
        String number = dim.getString("number");

    }


    /**
     * Only switches to the account tab. Passing false leaves the current tab unchanged.
     */
    public void setTab(boolean isAccountTab){
        Tab tab = (Tab) this.getControl("tabap");
        if (isAccountTab) {
            if ("accounttab".equals(tab.getCurrentTab())) {
                return;
            }
            tab.activeTab("accounttab");
        }
    }

	/**
	 * 刷新维度分录
	 */
	protected void refreshDimEntry() {
		// The grid is cleared first, so a missing focus, a node without type or a catalog node
		// leaves it empty.
		this.getModel().deleteEntryData("entryentity");
		String nodeId = getCurrentNodeId();
		if (nodeId == null) {
			return;
		}
		TreeNode node = getSelectedNode(nodeId);
		Map<String, String> dataMap = (Map<String, String>) node.getData();
		String type = dataMap.get("type");
		if (StringUtils.isEmpty(type)) {
			return;
		}
		// For a data set, reads its dimension entry from eb_dataset. Preset dimensions other than
		// Account are marked with issysset = 1. A query that returns no rows at all means the data
		// set record is gone, and that throws.
		if ("dataset".equals(type)) {
		    //科目排除
            List<String> sysSet = DataSetPresetDimEnum.getNumberExcludeAccount();
            QFilter qf = new QFilter("id", "=", Long.parseLong(nodeId));
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_dataset", "entryentity.datasetdim.id,entryentity.datasetdim.number", new QFilter[]{qf});
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                throw new KDBizException(ResManager.loadKDString("数据集已被删除。", "DataSetListPlugin_80", "epm-eb-formplugin", new Object[0]));
            }
			// Creates one grid row per query result up front, so index i in the loop addresses the
			// matching row. Results whose dimension id is null or "0" keep a created but unfilled
			// row.
			this.getModel().batchCreateNewEntryRow("entryentity", dynamicObjects.size());
			int in = dynamicObjects.size();
			for (int i = 0; i < in; i++) {
				DynamicObject dynamicObject = dynamicObjects.get(i);
				String id = dynamicObject.getString("entryentity.datasetdim.id");
				if(id == null || "0".equals(id)){
					continue;
				}
				this.getModel().setValue("dimname", dynamicObject.getLong("entryentity.datasetdim.id"), i);
				String number = dynamicObject.getString("entryentity.datasetdim.number");
				this.getModel().setValue("dimnumber", number, i);
				if (sysSet.contains(number)) {
					this.getModel().setValue("issysset", "1", i);
				} else {
					this.getModel().setValue("issysset", "0", i);
				}
			}
			this.getView().updateView("entryentity");
		}
	}

	protected void treeOnClick(TreeView tree) {
		// Switches the right side by node type. A data set shows member tools and tabs, hides the
		// bill list, blocks adding catalogs or data sets below it, and loads its account tree. A
		// catalog hides member tools, shows the filtered bill list, and allows a sub-catalog only
		// below level 3. Either way the cache is cleared and the focus recorded.
		IFormView view = this.getView();
		//新增按钮状态
		view.setEnable(Boolean.TRUE, new String[] { "btnaddcatalog", "btnadd" });

		TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);

		String nodeId = tree.getTreeState().getFocusNodeId();
		if (nodeId == null) {
			return;
		}
		TreeNode treeNode = getSelectedNode(nodeId);
		Map<String, String> dataMap = (Map<String, String>) treeNode.getData();
		String type = dataMap.get("type");
		if (StringUtils.isEmpty(type)) {
			return;
		}
		// Cleared for both node types, so a catalog node always shows an empty member tree.
		this.getModel().deleteEntryData(TREEENTRYENTITY);
		if ("dataset".equals(type)) {
            view.setVisible(Boolean.TRUE, new String[]{"tabap", "flexpanelap3","baritemaddsub", "baritemdel", "writerule", "rulelist", "baritemcut", "baritemup", "baritemsysimp","baritembatchupdate","barimportcc","btn_disable","btn_enable","barcustomproperty"});
			view.setVisible(Boolean.FALSE, new String[]{BILLLISTAP});
			//数据集下不可新增分类和数据集
            view.setEnable(Boolean.FALSE, new String[]{"btnaddcatalog", "btnadd"});
			setTab(true);
			refreshAccountEntry(treeEntry, nodeId);
		} else {
		    //限制数据集分类最多只能有3级层级关系（最底层为数据集）。
            int level = getCatalogLevel(nodeId);
            if(level >= 3){
                view.setEnable(Boolean.FALSE, new String[]{"btnaddcatalog"});
            } else {
                view.setEnable(Boolean.TRUE, new String[]{"btnaddcatalog"});
            }
            view.setVisible(Boolean.FALSE, new String[]{"flexpanelap3", "tabap","baritemaddsub", "baritemdel", "writerule", "rulelist", "baritemcut", "baritemup", "baritemsysimp","baritembatchupdate","barimportcc","btn_disable","btn_enable","barcustomproperty"});
            view.setVisible(Boolean.TRUE, new String[]{BILLLISTAP});
			refreshBillList();
		}
		// Clearing comes after the reload, so no search or cut state survives a node change.
		clearCache();
		this.getPageCache().put(FOCUSNODEID, nodeId);
	}

	/**
	 * Loads the data set's Account members into the tree entry, ordered by dseq and passed through
	 * the reGetMember hook. Each member's metric display fields are taken from its metric rows. An
	 * empty result returns early, so the already cleared entry stays empty.
	 */
	private void refreshAccountEntry(TreeEntryGrid treeEntry, String sDatasetId) {
		String menberentityid = "epm_accountmembertree";
		String selectMemberFields = getSelectMemberField();
		
		long modelId = getModelId();
		long datasetId = Long.parseLong(sDatasetId);
		
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		Long bizModelId = modelCacheHelper.getBusModelByDataSet(datasetId);
		
		QFilter qFilter = new QFilter("dataset", QCP.equals, datasetId);
        QFilter rootQf = new QFilter("number", QCP.equals, "Account");
        QFilter modelQf = new QFilter("model", QCP.equals, modelId);
        //去除虚拟成员
        QFilter virQf = new QFilter("membersource", QCP.not_equals, MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        // Manager-permission member ids for Account within the data set's business model. The code
        // treats a null set as no id restriction.
        Set<Long> permMemIds = DimMembPermHelper.getPermMembIds("Account", modelId, bizModelId, null, DimMembPermType.MANAGER, true);
        
        QFilter[] memberFilters;
        if(permMemIds == null) {
            // Combined as (dataset = id OR number = Account) AND model AND not invisible. The root
            // is kept even though it is not stored under the data set.
            memberFilters = new QFilter[] {qFilter.or(rootQf),modelQf, virQf};
        } else {
            QFilter perQf = new QFilter("id", QCP.in, permMemIds);
            // With permissions the filter is (dataset = id AND id in perms) OR number = Account,
            // so the root survives the permission filter.
            memberFilters = new QFilter[] {qFilter.and(perQf).or(rootQf),modelQf, virQf};
        }
        
		Map<String,String> formulaMap = new HashMap<>();
		DynamicObject[] dobjs = BusinessDataServiceHelper.load(menberentityid, selectMemberFields, memberFilters, "dseq");
		dobjs = reGetMember(dobjs, menberentityid, selectMemberFields);
		// Picks the metric row to display for each member: the last row whose metric number is
		// Money, or row 0 when none matches. Its name, data type and databytime are copied into
		// display fields.
		for (DynamicObject dobj : dobjs) {
			DynamicObjectCollection d = dobj.getDynamicObjectCollection(ENTRYENTITY);
			// Members without metric rows keep their loaded display values.
			if (d == null || d.size() == 0) {
				continue;
			}
			int index = 0;
			for (int i = 0; i < d.size(); i++) {
				if ("Money".equals(d.get(i).getString("metric.number"))) {
					index = i;
				}
			}
			dobj.set("defaultmetricname", d.get(index).getString("metric.name"));
			dobj.set("metricdatatype", d.get(index).getLong("metric.datatype"));
			dobj.set("initdatabytime", d.get(index).getLong("databytime"));
			if (StringUtils.isNotEmpty(dobj.getString("ctmember"))) {
				String formula = formulaMap.get(dobj.getString("ctmember") + "_" + dobj.getString("ctview.id"));
				if (StringUtils.isNotEmpty(formula)) {
					dobj.set("ctformula", formula);
				}
			}
		}

		DynamicObjectCollection members = new DynamicObjectCollection();
		
		members.addAll(Arrays.asList(dobjs));
		List<String> properties = getProperties();
		//通用科目不存在
		if (members.size() == 0) {
			return;
		}
		// Fills the tree entry with the proArr columns, then collapses it and expands only row 0,
		// the Account root, which is first in dseq order.
		TreeEntryEntityUtils.fillTreeEntryEntityUserSeq(getModel(), members, properties, true);
		treeEntry.setCollapse(true);
		treeEntry.expandOne(0);
		getView().updateView(TREEENTRYENTITY);
	}

	private List<String> getProperties() {
        return proArr;
	}

	protected String getSelectMemberField() {
        // Fields loaded for the member tree. entryentity.metric and entryentity.databytime feed
        // the metric display computed in refreshAccountEntry.
        String selectMemberFields = "id,name,number,shownumber,dseq," +
                "parent,aggoprt,storageType,isleaf,level,drcrdirect,description," +
                " accounttype,metricdatatype,initdatabytime,defaultmetricname," +
                "entryentity.metric,entryentity.databytime," +
                "ctview,ctformula,ctmember," +
                "modifytime,modifier,disable";
		return selectMemberFields;
	}


    public Long getAndCacheDimId() {
        // Returns the cached Account dimension id for the current model, or queries and caches it.
        // When the model has no Account dimension it returns 0 without caching, so the lookup
        // repeats on the next call.
        String dimId = getPageCache().get(KEY_DIM_ID);
        if (dimId != null) {
            return Long.valueOf(dimId);
        }
        QFilter modelQf = new QFilter("model", "=", getModelId());
        QFilter numberQf = new QFilter("number", "=", "Account");
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[]{modelQf, numberQf});
        if (dynamicObject == null) {
            return 0L;
        }
        dimId = dynamicObject.getString("id");
        getPageCache().put(KEY_DIM_ID, dimId);
        return Long.valueOf(dimId);
    }
    
	private String getDimensionId(String number) {
		// Looks up a dimension of the current model by number. Returns its id as a string, or null
		// when there is none.
		QFilter modelQf = new QFilter("model", "=", getModelId());
		QFilter numberQf = new QFilter("number", "=", number);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_dimension", "id", new QFilter[] { modelQf, numberQf });
		if (dynamicObject == null) {
			return null;
		}
		return dynamicObject.getString("id");
	}

	private String getSelectNumber() {
		// Number of the first selected member row, or null when nothing is selected.
		TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
		int[] rows = treeEntry.getSelectRows();
		if (rows.length > 0) {
			DynamicObject d = this.getModel().getEntryRowEntity(TREEENTRYENTITY, rows[0]);
			return d.getString("number");
		}
		return null;
	}

	private void addNew(String key, String datasetId) {
        // Opens the Account member editor to add a member relative to the selected one. It needs a
        // selected member, then runs ADDCHILD's beforeAction as a gate before any cache is
        // cleared. Model, dimension, data set and the toolbar key go to the form, and the toolbar
        // key is also the close-callback id.
        Long selectMemberId = getSelectMemberId();
        if(IDUtils.isNull(selectMemberId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DataSetListPlugin_12", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long dimensionId = getAndCacheDimId();
        Long modelId = getModelId();

        DimManagerInfo dimInfo=new DimManagerInfo(modelId,dimensionId,selectMemberId);
        // 检查权限
        IAction action = ActionFactory.getAction(DimMembActionEnum.ADDCHILD, getView(),this,getModel(),getPageCache(),dimInfo);
        // Nothing opens when beforeAction marks the action as not allowed. The user-facing message
        // comes from the action.
        action.beforeAction();
        if(!action.isBeforeAction()){
            return;
        }
        clearCache();
        
        String dimensionName=ResManager.loadKDString("科目", "DataSetListPlugin_14", "epm-eb-formplugin", new Object[0]);
        String entityId="epm_accountmembertree";
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId(entityId);
		//维度成员单据id
		showParameter.setCustomParam("id", selectMemberId);
		//维度名称
		showParameter.setCustomParam("dimensionName", dimensionName);
		showParameter.setCustomParam("entityId", entityId);
        //体系id
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        //弹框类型
        showParameter.setCustomParam("actionName", key);
        //维度id
        showParameter.setCustomParam("dimensionId", getAndCacheDimId());
        //维度number
        showParameter.setCustomParam("dimensionNumber", "Account");

        showParameter.setCustomParam("pageid", getView().getPageId());
        showParameter.setCustomParam("dataset", datasetId);
        //是否系统维度（标准维度）
        showParameter.setCustomParam("isSysDim","1");
        showParameter.setCustomParam("addcontinue", "0");

        //维度成员单据名称
        showParameter.setCaption(ResManager.loadResFormat("%1成员","DataSetListPlugin_15","epm-eb-formplugin",new Object[]{dimensionName}));
        
        //弹框显示层次（新增子级，新增下级默认成员的层次）
        String selectFields = "level,number,membersource";
        QFilter fdimenId = new QFilter("id", QCP.equals, selectMemberId);
        QFilter[] filters = { fdimenId };
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, null);
        // Level of the selected member read from storage, not from the grid row.
        int level = dcs.get(0).getInt("level");
        // baritemaddsub opens one level deeper with the selection as parent. For example, a
        // level-2 member gives level 3 and parentId set to its id. baritemaddlevel keeps the
        // member's own level and passes no parent.
        if ("baritemaddsub".equals(key)) {
            showParameter.setCustomParam("level", String.valueOf(level + 1));
            //弹框时回显父成员
            showParameter.setCustomParam("parentId", selectMemberId);
        } else if ("baritemaddlevel".equals(key)) {
            showParameter.setCustomParam("level", String.valueOf(level));
        }
        XKMerge.setMainNewTabPage(getView(), showParameter, getBizAppId());
        //弹框后，刷新处理
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        showParameter.setCloseCallBack(closeCallBack);
        //ACTION弹框透出
        getView().showForm(showParameter);
    }

	/**
	 * Returns a row with only id, or null when the member is gone. memberCutAndPaste uses it as an
	 * existence check.
	 */
	private DynamicObject getSelectMember(Long selectMemberId) {
		return QueryServiceHelper.queryOne("epm_accountmembertree","id", new QFilter[]{new QFilter("id", QCP.equals, selectMemberId)});
	}

	protected Long getSelectMemberId() {
		// Uses the last selected row, or row 0 when nothing is selected, so a non-empty tree
		// defaults to the root. Returns 0 when the index is negative or no row entity is found.
		int selectIndex = 0;
		TreeEntryGrid entryGrid = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
		int[] rows = entryGrid.getSelectRows();
		if (rows != null && rows.length > 0) {
			selectIndex = rows[rows.length - 1];
		}
		if (selectIndex < 0) {
			return 0L;
		}
		DynamicObject select = this.getModel().getEntryRowEntity(TREEENTRYENTITY, selectIndex);
		if (select != null) {
			return select.getLong("id");
		}
		return 0L;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Reacts to the model field only. Re-choosing the cached model does nothing. A new model
		// is stored as the user's choice, cached under KEY_MODEL_ID, and rebuilds the tree and
		// members. An emptied field gets the cached model id back.
		if ("model".equals(e.getProperty().getName())) {
			Long modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            if( IDUtils.isNotNull(modelId)){
                if(modelId.equals(IDUtils.toLong(getPageCache().get("KEY_MODEL_ID")))){
                    return;
                }
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                
                getPageCache().put("KEY_MODEL_ID", modelId.toString());
                modelChanged(modelId);
                refreshList();
            } else {
                this.getModel().setValue("model", getPageCache().get("KEY_MODEL_ID"));
            }

			// The ERP control column is visible only when the chosen model has such control. The
			// cached isModelAdmin flag is reset so it is worked out again for the new model.
			this.getView().setVisible(ErpMappingRelationService.getInstance().isExistErpControl(modelId), new String[]{"treeiserpcontrol"});
			getPageCache().put("isModelAdmin",null);
		}
	}

	public void modelChanged(Long modelId) {
		// Empties both entries, rebuilds the left tree for the model, and resets the model-scoped
		// cache entries. Later lookups such as getAndCacheDimId then query the new model. Finally
		// the data set list is reloaded.
		this.getModel().deleteEntryData("treeentryentity");
		this.getModel().deleteEntryData("entryentity");
		initTree(null, modelId, Boolean.TRUE);
		this.getView().updateView("treeviewap");
		this.getPageCache().put("model", modelId.toString());
        this.getPageCache().put("modelNum", null);
        this.getPageCache().put(KEY_DIM_ID, null);
        this.getPageCache().put(ACCOUNTDIM,null);
		refreshBillList();
	}


	@Override
	public void itemClick(ItemClickEvent evt) {
		// Routes toolbar items. Close does nothing here, and refresh reloads the dimension grid
		// and the members. Disable and enable open a member F7. Every other key first builds the
		// manager info, which throws without a member row, and must pass memberPermCheck before
		// dispatch.
		super.itemClick(evt);
        String actionKey = evt.getItemKey();
		if (BTN_CLOSE.equals(actionKey)) {
            return;
		}
		if ( BTN_REFRESH.equals(actionKey)) {
            refreshDimEntry();
            refreshMembers();
            return;
		}


        // Disable and enable open a multi-select Account F7 limited to the focused data set. The
        // root cannot be picked, disabled members are shown, and only manager permission is
        // checked. The F7 closes back with the item key, which refreshes members.
        if (BTN_DISABLE.equals(actionKey) || BTN_ENABLE.equals(actionKey)) {
            // 指定系统维度禁用/启用
            Long modelId = getModelId();
            String dimNumber = SysDimensionEnum.Account.getNumber();
            MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
            f7Param.setCanSelectRoot(false);
            f7Param.setDatasetId(getCurrentDatasetId());
            if (BTN_DISABLE.equals(actionKey)) {
                f7Param.setForDisable(true);
            } else {
                f7Param.setForEnable(true);
            }

            f7Param.setShowDisable(true);
            f7Param.setShowDisableVisible(false);
            f7Param.setVerifyManagerPermission(true);
            f7Param.setVerifyPermission(false);
            NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, actionKey));
        }else {

            DimManagerInfo dimInfo=getDimManagerInfo();
            if(dimInfo==null){
                return;
            }
    
            //维度成员管理权限控制
            if(!memberPermCheck(actionKey, dimInfo)){
                return;
            }
            
            switch (actionKey) {
                // Dimension add and remove come through here as well as through beforeDoOperation.
                // Adding needs a data set node.
                case "add":
                    if (!checkBeforeClick()) {
                        this.getView().showTipNotification(ResManager.loadKDString("非数据集不可增加维度。", "DataSetListPlugin_16", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    addSelectDim(getCurrentNodeId());
                    break;
                case "delete":
                    deleteSelectDim(dimInfo.getModelId(), getCurrentNodeId());
                    break;
                // Adding a member or a sibling level needs a data set node because the new member
                // is stored under that data set.
                case BTN_ADD_MEMBER:
                case BTN_ADD_LEVEL:
                    if (!checkBeforeClick()) {
                        this.getView().showTipNotification(ResManager.loadKDString("非数据集不可增加科目。", "DataSetListPlugin_17", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    addNew(actionKey, getCurrentNodeId());
                    break;
                case BTN_DEL_MEMBER:
                    beforeDeleteMember(actionKey);
                    break;
                // Cut and paste switch to the account tab first, because they act on the member
                // tree selection.
                case BTN_CUT:
                case BTN_PASTE:
                    setTab(true);
                    memberCutAndPaste(actionKey, dimInfo);
                    break;
                case "baritemdowm":
                case "baritemup":
                    setTab(true);
                    downAndUpMember(actionKey, dimInfo);
                    break;
                // Import, system import, export and new rule all need a data set node, since each
                // passes the focused node id as the data set.
                case "baritemsysimp":
                    if (!checkBeforeClick()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择数据集", "DataSetListPlugin_21", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    systemImport();
                    break;
                case "barimportcc":
                    if (!checkBeforeClick()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择数据集", "DataSetListPlugin_21", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    openImportPage();
                    break;
                case "barexportcc":
                    if (!checkBeforeClick()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择数据集", "DataSetListPlugin_21", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    accountExport();
                    break;
                case "baritembatchupdate":
                    jumpToBatchUpdatePage();
                    break;
                case "writerule":
                    if (!checkBeforeClick()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择数据集", "DataSetListPlugin_21", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    OpenRulePojo openRulePojo = new OpenRulePojo();
                    openRulePojo.setTypeString(OpenRulePojoTypeEnum.NEW.name());
                    openRulePojo.setModelIdLong(getModelId());
                    IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                    // The new rule is bound to the business model of the focused data set, looked
                    // up through the model cache.
                    Long businessModelIdLong = modelCacheHelper.getBusModelByDataSet(ObjUtils.getLong((getCurrentNodeId())));
                    openRulePojo.setBusinessModelIdLong(businessModelIdLong);
                    RuleUtils.openRule(this.getView(), openRulePojo);
                    break;
                case "rulelist":
                    // showRuleForm gets null as data set id, so it opens inside the main app view.
                    // The focused data set is still passed inside the form parameters.
                    showRuleForm("eb_bizrulegrouplist2", dimInfo.getModelId(), null, ResManager.loadKDString("规则列表", "DataSetListPlugin_23", "epm-eb-formplugin", new Object[0]));
                    break;
                case BTN_CUSTOM_PROPERTY:
                    customProperty(actionKey);
                    break;
                default:
                    break;
            }
        }
    }

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Handles the adddim and deletedim form operations after checkPermission. Both are
		// cancelled with a tip when the focused data set is under single ERP control. adddim also
		// needs a data set node and opens the dimension picker.
		super.beforeDoOperation(args);
		if (args.getSource() instanceof FormOperate) {
			FormOperate operate = (FormOperate) args.getSource();
			checkPermission(this.getView(), operate.getOperateKey());
			DimManagerInfo dimInfo=getDimManagerInfo();
			if(dimInfo==null){
				return;
			}
			switch (operate.getOperateKey()) {
				case "adddim":
                    //限制非数据集不可增加维度
                    if (!checkBeforeClick()) {
                        this.getView().showTipNotification(ResManager.loadKDString("非数据集不可增加维度。", "DataSetListPlugin_16", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
					Long id = IDUtils.toLong(getCurrentNodeId());
					// setCancel stops the framework operation after the tip, so nothing else runs
					// for it.
					if(IDUtils.isNotNull(id) && ErpMappingRelationService.getInstance().checkSingleErpControl(id)){
						this.getView().showTipNotification(FormPluginTipUtils.erpControlDataSetDimension());
						args.setCancel(true);
						return;
					}
					addSelectDim(getCurrentNodeId());
					break;
				case "deletedim":
					Long id1 = IDUtils.toLong(getCurrentNodeId());
					if(IDUtils.isNotNull(id1) && ErpMappingRelationService.getInstance().checkSingleErpControl(id1)){
						this.getView().showTipNotification(FormPluginTipUtils.erpControlDataSetDimension());
						args.setCancel(true);
						return;
					}
					deleteSelectDim(dimInfo.getModelId(), getCurrentNodeId());
					break;
			}
		}
	}

	@Override
	protected DimManagerInfo getDimManagerInfo() {
    	
        // Builds the context for member actions: model, Account dimension id, selected member id
        // and the focused data set id (0 for catalog nodes). It throws when no member id resolves,
        // so it never returns null.
        long selectMemberId = getSelectMemberId();
        if(IDUtils.isNull(selectMemberId)){
            throw new KDBizException(ResManager.loadKDString("请选择一行数据。", "DataSetListPlugin_39", "epm-eb-formplugin", new Object[0]));
        }

        long modelId=getModelId();
        long dimensionId=getAndCacheDimId();

        DimManagerInfo dimInfo=new DimManagerInfo(modelId,dimensionId,selectMemberId);

        // getCurrentDatasetId throws when no tree node is focused.
        dimInfo.setDataset(getCurrentDatasetId());
        return dimInfo;
    }
    
    @Override
    protected IAction getAction(String actionKey,DimManagerInfo dimInfo){
        
        // Maps toolbar keys and confirmation callback ids to member actions. Paste and delete each
        // accept both their button key and their callback id, so a confirmed re-run resolves to
        // the same action type. Unknown keys return null, and callers check for that.
        IAction action=null;
        switch (actionKey) {
            case BTN_CUT:
                action=new MemberCutAction(this.getView(),this,this.getModel(),this.getPageCache(),dimInfo);
                action.setActionKey("btn_cut");
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
                case BTN_PASTE:
                case "pasteMemberConfirmBack":
                action=new MemberPasteAction(this.getView(),this,this.getModel(),this.getPageCache(),dimInfo);
                action.setActionKey("btn_paste");
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
                case BTN_DEL_MEMBER:
                case "delMemberConfirmBack":
                // Delete comes from ActionFactory with its own keys. The other actions get
                // explicit action and permission keys, with EDIT as permission for cut, paste and
                // sort.
                action = ActionFactory.getAction(DimMembActionEnum.DELETE, getView(),this,getModel(),getPageCache(),dimInfo);
                break;
                case "sortMemberConfirmBack":
                action=new MemberSortAction(this.getView(),this,this.getModel(),this.getPageCache(),dimInfo);
                action.setActionKey("btn_editmember");
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
                case BTN_CUSTOM_PROPERTY:
                action=new MemberCustomPropertyAction(this.getView(),this,this.getModel(),this.getPageCache(),dimInfo);
                action.setActionKey(BTN_CUSTOM_PROPERTY);
                break;
            default:
                break;
        }
        return action;
    }


	private void deleteSelectDim(Long modelId, String curNodeId) {
		// Validates removing the first selected dimension before asking for confirmation. Preset
		// dimensions other than Account cannot be removed. Removal is refused when the dimension
		// is referenced within this data set, or when budget templates, business rules or apply
		// templates use the data set, or when CubeUtils rejects it. The rows are removed later in
		// confirmCallBack.
		setTab(false);
        EntryGrid eg = (EntryGrid) this.getControl("entryentity");
		int[] rows = eg.getSelectRows();
		if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "DataSetListPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
		DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("dimname", rows[0]);
		// A selected row with no dimension value does nothing and shows no tip.
		if (dynamicObject != null) {
			Long dimensionId = dynamicObject.getLong("id");
			String number = dynamicObject.getString("number");

			List<String> preList = DataSetPresetDimEnum.getNumberExcludeAccount();
			if (preList.contains(number)) {
				this.getView().showTipNotification(ResManager.loadKDString("预置维度不可删除。", "DataSetListPlugin_24", "epm-eb-formplugin", new Object[0]));
				return;
			}

			// The data set id comes from the focused node and stays 0 when the node is not found.
			Long datasetId = 0L;
			TreeNode currentNode = getSelectedNode(getCurrentNodeId());
			if(currentNode != null){
				datasetId = Long.valueOf(currentNode.getId());
			}
			CheckQuote checkQuote = QuoteBuilder.build(modelId, dimensionId, dimensionId, MemberTypeEnum.DIMENSION);
			checkQuote.setDatasetId(datasetId);
			// References through the business model, dimension views and custom properties are
			// excluded from this check.
			checkQuote.addExclude(MemberQuoteResourceEnum.BusinessModel);
			checkQuote.addExclude(MemberQuoteResourceEnum.DimView);
			checkQuote.addExclude(MemberQuoteResourceEnum.CustomProperty);
			QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
			if (check.isHasQuote()) {
				getView().showMessage(
						ResManager.loadKDString("维度已被引用，不允许删除。", "DimDeleteAction_0", "epm-eb-formplugin", new Object[0]),
						check.getMsg(), MessageTypes.Default);
				return;
			}
			//判断数据集是否被预算模板引用
			if (DatasetCheckUtil.checkQutoByTemplate(modelId, Long.parseLong(curNodeId))) {
				this.getView().showTipNotification(ResManager.loadKDString("预算模板已引用数据集，不允许删除维度。", "DataSetListPlugin_25", "epm-eb-formplugin", new Object[0]));
				return ;
			}
			//判断数据集是否被业务规则引用
			if (DatasetCheckUtil.checkQutoByBizrule(modelId, Long.parseLong(curNodeId))) {
				this.getView().showTipNotification(ResManager.loadKDString("业务规则已引用数据集，不允许删除维度。", "DataSetListPlugin_70", "epm-eb-formplugin", new Object[0]));
				return ;
			}
			//判断数据集是否被预算申报模板引用
			if (DatasetCheckUtil.checkQutoByApllyTemplate(modelId,Long.parseLong(curNodeId))) {
				this.getView().showTipNotification(ResManager.loadKDString("预算申报模板已引用数据集，不允许删除维度。", "DataSetListPlugin_72", "epm-eb-formplugin", new Object[0]));
				return ;
			}
			// Confirmation is asked only after every check passes. The answer arrives in
			// confirmCallBack as delete_dimNoAccount.
			if(checkDeleteDimension(modelId, curNodeId, dynamicObject.getLong("id"))){
                this.getView().showConfirm(ResManager.loadKDString("是否删除所选维度，请确认。", "DataSetListPlugin_26", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("delete_dimNoAccount", this));
            }
		}

	}

	private boolean checkDeleteDimension(Long modelId, String datasetId, Long dimensionId) {
		// Turns a KDBizException from CubeUtils into a tip and false. Any other exception
		// propagates to the caller.
		boolean re = true;
		try{
			 CubeUtils.get().checkDeleteDimension(modelId,Long.valueOf(datasetId),dimensionId);
		}catch(KDBizException ex){
			re = false;
			this.getView().showTipNotification(ex.getMessage());
		}
		return re;

	}

	//获取已关联的科目id
	private List<Long> getIsRelateIds() {
		// Ids of the focused data set's account members whose isrelated flag is set. The list is
		// empty when the data set has no accounts.
		String dataSetId = getCurrentNodeId();
		List<Long> curIds = new ArrayList<>();
		DynamicObjectCollection currentDataAccount = loadAccountInDataSet(dataSetId);
		if (currentDataAccount == null || currentDataAccount.size() == 0) {
			return curIds;
		}
		for (DynamicObject dynamicObject : currentDataAccount) {
			if (dynamicObject.getBoolean("isrelated")) {
				curIds.add(dynamicObject.getLong("id"));
			}
		}
		return curIds;
	}
    
    
    private boolean checkBeforeClick() {
        // True only when a node is focused, exists in the cached tree, and has type dataset.
        TreeNode node = this.getSelectedNode(getCurrentNodeId());
        if (node == null) {
            return false;
        }
        Map<String, String> dataMap = (Map<String, String>) node.getData();
        String type = dataMap.get("type");
        if (StringUtils.isEmpty(type)) {
            return false;
        }
        if ("dataset".equals(type)) {
            return true;
        }
        return false;
    }

	private void showRuleForm(String entity, Long modelId, Long dataSetId, String caption) {
		// Opens a rule form with MODELID. DATASETID is added when the focused node id parses to a
		// non-zero long, and bizModelId when that data set has a business model. The dataSetId
		// argument only chooses where the form opens, not what it receives.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setCustomParam("MODELID", modelId);
		formShowParameter.setFormId(entity);
		formShowParameter.setCaption(caption);

        Long dataSetIdLong = ObjUtils.getLong(getCurrentNodeId());
        LambdaUtils.run(()->{
            if (!ObjUtils.notNullOrZero(dataSetIdLong)) {
                return;
            }
            formShowParameter.setCustomParam("DATASETID", dataSetIdLong);
            DynamicObject bizModelObj = DatasetServiceHelper.getBusModelObjByDataset(dataSetIdLong);
            if (bizModelObj==null) {
                return;
            }
            formShowParameter.setCustomParam("bizModelId", bizModelObj.getLong("id"));
        });

		// A non-null id opens a new tab from this view. Otherwise the form goes to a page in the
		// main view whose id is markId plus the main page id.
		if (IDUtils.isNotNull(dataSetId)) {
		    XKMerge.setMainNewTabPage(getView(), formShowParameter, getBizAppId());
			getView().showForm(formShowParameter);
		} else {
			// 在体系主界面打开
			IFormView parentView = getView().getParentView();
			IFormView mainView=getView().getMainView();

			String markId=OpenMenuPageUtil.getMarkIdByFormApp(entity, parentView);
			String menuPageID=markId+mainView.getPageId();
			
			// When that page is already open it is activated instead of opening another copy.
			// Otherwise it opens in ADDNEW status in the parent app page.
			if (mainView.getView(menuPageID)!=null) {
				IFormView childFormView = mainView.getView(menuPageID);
                XKMerge.setMainNewTabPage(childFormView, formShowParameter, getBizAppId());
				childFormView.activate();
                getView().sendFormAction(childFormView);
			} else {
				formShowParameter.setStatus(OperationStatus.ADDNEW);
				formShowParameter.setPageId(menuPageID);
				IFormView appPageView=getView().getView(parentView.getPageId());
                XKMerge.setMainNewTabPage(appPageView, formShowParameter, getBizAppId());
				appPageView.showForm(formShowParameter);
                getView().sendFormAction(appPageView);
			}
		}
	}

    private void jumpToBatchUpdatePage() {
        // Opens batch member update for the model. Its close id batchUpdate refreshes the member
        // list.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("model", String.valueOf(getModelId()));
        formShowParameter.setFormId("eb_accountupdate");
        formShowParameter.setCaption(ResManager.loadKDString("批量修改", "DataSetListPlugin_27", "epm-eb-formplugin", new Object[0]));
        XKMerge.setMainNewTabPage(getView(), formShowParameter, getBizAppId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "batchUpdate"));
        this.getView().showForm(formShowParameter);
    }

    public void accountExport(){
        // Runs the export as a real-time job of AccountMemberExportTask. This page id and class
        // name are passed in a serialized ViewPluginTaskParam. The job can be neither stopped nor
        // sent to the background.
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        realTimeJobBuilder.setCanStop(false)
                .setShowClose(true)
                .setCanBackground(false)
                .setJobTitle(ResManager.loadKDString("科目成员导出", "DimMemImportBasePlugin_62", "epm-eb-formplugin", new Object[0]))
                .setTaskClassName("kd.epm.eb.formplugin.dimension.action.asynctask.AccountMemberExportTask")
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(getView().getPageId(), getClass().getName())))
                .showForm(this.getView(), new CloseCallBack(this, "memberExport"));
    }

    public void doAccountExport() {
        // Exports the focused data set's Account members and downloads the file when a URL comes
        // back. Business exceptions propagate unchanged, and any other exception goes to
        // CommonServiceHelper.dealException.
        try {
            AccountMemberExport export = new AccountMemberExport("epm_accountmembertree", getModelId(), getAndCacheDimId(), Long.parseLong(getCurrentNodeId()));
            String url = export.exportData();
            if (kd.bos.util.StringUtils.isNotEmpty(url)) {
                POIUtils.downloadFile(this.getView(), url);
            }
        }catch (KDBizException ex){
            throw ex;
        }catch(Exception ex){
            CommonServiceHelper.dealException(this, "accountExport", ex);
        }
    }

	public void openImportPage() {

		// Model id comes from KEY_MODEL_ID and must exist in epm_model before the import form
		// opens.
		Long modelId = Long.valueOf(getPageCache().get("KEY_MODEL_ID"));
		Long dimensionID = getAndCacheDimId();
		boolean exist = QueryServiceHelper.exists("epm_model", modelId);
		if (!exist) {
			this.getView().showTipNotification(ResManager.loadKDString("该体系错误或不存在。", "DataSetListPlugin_28", "epm-eb-formplugin", new Object[0]));
			return;
		}

		FormShowParameter showParameter = new FormShowParameter();

		// Modal import form for Account members of the focused data set, with the
		// AccountMemberImport plugin added. On close, importPage runs the dimension check and
		// refreshes members.
		showParameter.setFormId("epm_import");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);

		showParameter.setCustomParam("model", modelId);
		showParameter.setCustomParam("dataset", Long.parseLong(getCurrentNodeId()));
		//维度id
		showParameter.setCustomParam("dimensionId", dimensionID);
		//维度成员单据id
		showParameter.setCustomParam("memberKey", "epm_accountmembertree");
		//维度number
		showParameter.setCustomParam("dimensionNumber", "Account");
		showParameter.setCustomParam("dimensionName", ResManager.loadKDString("科目", "DataSetListPlugin_14", "epm-eb-formplugin", new Object[0]));
		showParameter.setCaption(ResManager.loadKDString("科目 - 导入", "DataSetListPlugin_29", "epm-eb-formplugin", new Object[0]));

		FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
		showParameter.setFormConfig(formConfig);

		showParameter.addCustPlugin("kd.epm.eb.formplugin.importplugin.AccountMemberImport");
		CloseCallBack callBack = new CloseCallBack(this, "importPage");
		showParameter.setCloseCallBack(callBack);
		this.getView().showForm(showParameter);
	}

	private void systemImport() {
        // Opens the modal Account system-import form. It opens only when the cached Account
        // dimension id matches exactly one epm_dimension row. Its close id sysimport checks the
        // dimension and refreshes members.
        clearCache();
		Long dimensionID = getAndCacheDimId();
		Long modelID = Long.valueOf(getPageCache().get("KEY_MODEL_ID"));
		String selectFields = "name,number,membermodel,issysdimension,dseq";
		QFilter fdimenId = new QFilter("id", QCP.equals, dimensionID);
		QFilter[] filters = { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query("epm_dimension", selectFields, filters);
		if (dcs != null && dcs.size() == 1) {
			String dimensionName = dcs.get(0).getString("name");
			String membermodel = dcs.get(0).getString("membermodel");

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("epm_sysimport_account");
			showParameter.setCustomParam("dimensionName", dimensionName);
			showParameter.setCustomParam("memberKey", membermodel);
			showParameter.setCustomParam("dimensionId", dimensionID);
			showParameter.setCustomParam("datasetId", getCurrentNodeId());
			showParameter.setCustomParam("dataset_number", getCurrentDatasetNumber());
			showParameter.setCustomParam("dimensionNumber", "Account");
			showParameter.setCustomParam("model", modelID);
			showParameter.setCaption(ResManager.loadKDString("系统导入 - 科目", "DataSetListPlugin_30", "epm-eb-formplugin", new Object[0]));
			CloseCallBack closeCallBack = new CloseCallBack(this, "sysimport");
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			getView().showForm(showParameter);
		}

	}

	private String getCurrentDatasetNumber() {
		// Reads dataset_number from the focused node's data and throws when no node is focused.
		TreeView treeView = (TreeView) this.getControl("treeviewap");
		String nodeId = treeView.getTreeState().getFocusNodeId();
		TreeNode selectedNode = getSelectedNode(nodeId);
		if (selectedNode == null) {
			throw new KDBizException(ResManager.loadKDString("请选择数据集。", "DataSetListPlugin_31", "epm-eb-formplugin", new Object[0]));
		}
		Map<String, String> nodeDatas = (Map<String, String>) selectedNode.getData();
		return nodeDatas.get("dataset_number");
	}

	// 获取当前选中的数据集id，非数据集节点返回0
	private long getCurrentDatasetId() {
		// Throws when no node is focused. Catalog nodes yield 0, and data set nodes yield their
		// parsed id.
		TreeView treeView = (TreeView) this.getControl("treeviewap");
		String nodeId = treeView.getTreeState().getFocusNodeId();
		TreeNode selectedNode = getSelectedNode(nodeId);
		if (selectedNode == null) {
			throw new KDBizException(ResManager.loadKDString("请选择数据集。", "DataSetListPlugin_31", "epm-eb-formplugin", new Object[0]));
		}
		Map<String, String> dataMap = (Map<String, String>) selectedNode.getData();
		String type = dataMap.get("type");
		if ("dataset".equals(type)) {
			return Long.parseLong(nodeId);
		}
		return 0;
	}

	private DynamicObject getSelectMember() {
		// Same row choice as getSelectMemberId: the last selected row, or row 0, returned as the
		// full row entity.
		TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
		int selectIndex = 0;
		int[] rows = treeEntry.getSelectRows();
		if (rows != null && rows.length > 0) {
			selectIndex = rows[rows.length - 1];
		}
		if (selectIndex < 0) {
			return null;
		}
		return this.getModel().getEntryRowEntity(TREEENTRYENTITY, selectIndex);
	}

	private void downAndUpMember(String actionKey, DimManagerInfo dimInfo) {
		// Moves the selected member up or down by running the action directly instead of through
		// executeAction. beforeAction decides whether doAction runs, afterAction always follows
		// doAction, and the stats log is written even if a step throws.
		clearCache();
        LogStats stats = new LogStats("member-log:");

        IAction action;
        if ("baritemup".equals(actionKey)) {
            action = new MemberUpAction(getView(), this, this.getModel(), getPageCache(), dimInfo);
            action.setActionKey("btn_upmove");
        }else {
            action = new MemberDownAction(getView(), this, this.getModel(), getPageCache(), dimInfo);
            action.setActionKey("btn_downmove");
        }
        action.setPermKey(DimMembActionEnum.EDIT.getKey());
        action.setStats(stats);

        // 日志收集
        stats.add("begin-" + action.getActionKey());
        try {
            action.beforeAction();
            if(action.isBeforeAction()){
                try {
                    action.doAction();
                }finally {
                    action.afterAction();
                }
            }
        }finally {
            stats.addInfo("end-" + action.getActionKey());
            log.info(stats.toString());
        }
    }
    
    public void forceMember(DimManagerInfo dimInfo){
        // Reselects dimInfo's member after the entry changed. It first trusts the recorded seq
        // when the row there has the same number. Otherwise it selects the first row with that
        // number, and leaves the selection unchanged when none matches.
        if(dimInfo==null){
            return;
        }
        boolean force=false;
        DynamicObjectCollection dcs=this.getModel().getEntryEntity(TREEENTRYENTITY);
        if (dimInfo.getMember().getSeq()>=0 && dimInfo.getMember().getSeq() < dcs.size()&& dcs.get(dimInfo.getMember().getSeq()).getString("number").equals(dimInfo.getMember().getNumber())) {
            TreeEntryGrid entryGrid = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
            entryGrid.selectRows(dimInfo.getMember().getSeq());
            force=true;
        }
        if (!force) {
            int count = dcs.size();
            for (int index = 0; index < count; index++) {
                if (dcs.get(index).getString("number").equals(dimInfo.getMember().getNumber())) {
                    TreeEntryGrid entryGrid = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
                    entryGrid.selectRows(index);
                    return;
                }
            }
        }

    }

    private void memberCutAndPaste(String actionKey, DimManagerInfo dimInfo) {
        // Makes sure the member still exists in storage before cutting or pasting.
        DynamicObject object = getSelectMember(dimInfo.getMemberId());
        if (object == null) {
            this.getView().showTipNotification(ResManager.loadKDString("选中的成员已经不存在，请刷新后操作。", "DataSetListPlugin_34", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String datasetId = getCurrentNodeId();
        dimInfo.setDataset(Long.parseLong(datasetId));
        // Cut records the data set and lets cacheAllSub, a subclass hook, cache sub-members. Paste
        // is refused unless the cached data set equals the focused one, so members never move
        // between data sets.
        if (BTN_CUT.equals(actionKey)) {
            cacheAllSub(dimInfo);
            getPageCache().put(CACHE_DATASET_ID, datasetId);
        } else {
            String oldDatasetId = getPageCache().get(CACHE_DATASET_ID);
            if (StringUtils.isEmpty(oldDatasetId) || !oldDatasetId.equals(datasetId)) {
                this.getView().showTipNotification(ResManager.loadKDString("不可将科目粘贴到其他数据集下。", "DataSetListPlugin_36", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        IAction action=getAction(actionKey, dimInfo);
        if(action!=null){
            executeAction(action, false);
        }
    }

	protected void beforeDeleteMember(String actionKey) {
	    // Needs a selected member, then runs the delete action from getAction. A later
	    // confirmation comes back as delMemberConfirmBack through confirmCallBack.
	    Long selectMemberId=getSelectMemberId();
        if(IDUtils.isNull(selectMemberId)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "DataSetListPlugin_39", "epm-eb-formplugin", new Object[0]));
            return;
        }

        DimManagerInfo dimInfo=getDimManagerInfo();
        IAction action=getAction(actionKey, dimInfo);
        if(action!=null){
            executeAction(action, false);
        }
    }

    /**
     * 跳转自定义属性页面
     */
    protected void customProperty(String actionKey) {
        // Runs MemberCustomPropertyAction for the selected member. getDimManagerInfo throws when
        // no member row resolves.
        DimManagerInfo dimInfo = getDimManagerInfo();
        IAction action = getAction(actionKey, dimInfo);
        if (action != null) {
            executeAction(action, false);
        }
    }

	@Override
	public void click(EventObject evt) {
		// Handles buttons for the left tree and for search navigation. Every button needs a
		// focused node with a type. The dispatch key is lower-cased, so it must match the
		// lower-case case labels.
		super.click(evt);
		Control c = (Control) evt.getSource();

		String currentNodeId = getCurrentNodeId();
		if (currentNodeId == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择一个左树节点。", "DataSetListPlugin_41", "epm-eb-formplugin", new Object[0]));
			return;
		}
		TreeNode currentNode = getSelectedNode(currentNodeId);
		Map<String, String> dataMap = (Map<String, String>) currentNode.getData();
		String type = dataMap.get("type");
		if (StringUtils.isEmpty(type)) {
			return;
		}
		switch (c.getKey().toLowerCase()) {
			// 分类新增
			case "btnaddcatalog":
				// Catalogs cannot be added under a data set or under a node with single ERP
				// control. The new catalog gets the focused node as parent.
				if ("dataset".equals(type)) {
					this.getView().showTipNotification(ResManager.loadKDString("数据集下不可新增分类。", "DataSetListPlugin_42", "epm-eb-formplugin", new Object[0]));
					return;
				}
				Long datasetcategoryId = Long.valueOf(currentNode.getId());
				if (ErpMappingRelationService.getInstance().checkSingleErpControl(datasetcategoryId)) {
					this.getView().showTipNotification(FormPluginTipUtils.erpControlDataSetCategoryAddSub());
					return;
				}
				showFormCatalog(currentNodeId, true);
				break;
			// 数据集新增
			case "btnadd":
				// A data set must be created under a catalog that has a parent. The root and data
				// set nodes are refused.
				if ("dataset".equals(type)) {
					this.getView().showTipNotification(ResManager.loadKDString("无法新增子级数据集。", "DataSetListPlugin_43", "epm-eb-formplugin", new Object[0]));
					return;
				}
				if (StringUtils.isEmpty(currentNode.getParentid())) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择数据集分类。", "DataSetListPlugin_44", "epm-eb-formplugin", new Object[0]));
					return;
				}
				Long datasetcategoryId1 = Long.valueOf(currentNode.getId());
				if (ErpMappingRelationService.getInstance().checkSingleErpControl(datasetcategoryId1)) {
					this.getView().showTipNotification(FormPluginTipUtils.erpControlDataSetCategoryAddSub());
					return;
				}
				showFormDataset(currentNodeId, true);
				break;
			// Edit opens the catalog or data set form by node type. The root catalog is refused
			// later in showFormCatalog.
			case "btnedit":
				if ("catalog".equals(type)) {
					showFormCatalog(currentNodeId, false);
				} else if ("dataset".equals(type)) {
					showFormDataset(currentNodeId, false);
				}
				break;
			case "btndel":

                // dataset_number is checked before the type, so the default catalog or data set is
                // protected whatever its type.
                if ("default".equals(dataMap.get("dataset_number"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许删除系统默认的分类或数据集。", "DataSetListPlugin_71", "epm-eb-formplugin", new Object[0]));
                    return;
                }
				if ("catalog".equals(type)) {
                    Long datasetcategoryId2 = Long.valueOf(currentNode.getId());
                    if (ErpMappingRelationService.getInstance().checkSingleErpControl(datasetcategoryId2)) {
                        this.getView().showTipNotification(FormPluginTipUtils.erpControlDataSetDelete());
                        return;
                    }
					this.getView().showConfirm(ResManager.loadKDString("是否删除该数据集分类，请确认。", "DataSetListPlugin_45", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("delete_catalog", this));
				} else if ("dataset".equals(type)) {
					Long modelId = getModelId();
					Long datasetId = Long.valueOf(currentNode.getId());
					if (ErpMappingRelationService.getInstance().checkSingleErpControl(datasetId)) {
						this.getView().showTipNotification(FormPluginTipUtils.erpControlDataSetDelete());
						return;
					}
					// 检查是否被引用
					CheckQuote checkQuote = QuoteBuilder.build(modelId, 0L, datasetId, MemberTypeEnum.DATASET);
					QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
					if (check.isHasQuote()) {
						getView().showMessage(
								ResManager.loadKDString("数据集已被引用，不允许删除。", "DataSetListPlugin_76", "epm-eb-formplugin", new Object[0]),
								check.getMsg(), MessageTypes.Default);
						return;
					}
					
					// 判断删除的数据集是否被引用
					if (DatasetCheckUtil.checkQutoByTemplate(modelId, datasetId)) {
						this.getView().showTipNotification(ResManager.loadKDString("预算模板已引用数据集，不允许删除维度。", "DataSetListPlugin_46", "epm-eb-formplugin", new Object[0]));
						return;
					}
					if (ExecuteAnalyseUtil.getInstance().checkQuoteByExec(modelId, datasetId)) {
						this.getView()
								.showTipNotification(ResManager.loadKDString("所选数据集已被预算分析方案引用，不允许删除。", "DataSetListPlugin_75", "epm-eb-formplugin", new Object[0]));
						return;
					}
					this.getView().showConfirm(ResManager.loadKDString("是否删除该数据集，请确认。", "DataSetListPlugin_47", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("delete_dataset", this));
				}

				break;
			case "imageup":
			case "imagedown":
				// Up and down step through the cached search hits on the account tab.
				setTab(true);
				preAndNextSearch(c.getKey().toLowerCase());
				break;

            case "modelswitch":

                //切换体系
                BasedataEdit clickModel = (BasedataEdit)this.getView().getControl("model");
                clickModel.addBeforeF7SelectListener(this);
                clickModel.click();
                break;
			default:
		}

	}

	private int getCatalogLevel(String nodeId) {
		// Returns 0 when the catalog is missing or has no longname. Otherwise it returns the
		// number of dot-separated parts, so a longname of three parts gives 3.
		DynamicObject catalog = QueryServiceHelper.queryOne("eb_datasetcatalog", "id,longname", new QFilter[]{new QFilter("id","=", Long.parseLong(nodeId))});
		if(catalog == null || kd.bos.util.StringUtils.isEmpty(catalog.getString("longname"))){
			return 0;
		}
		String longname = catalog.getString("longname");
		String[] number = longname.split("\\.");
		return number.length;
	}

	private boolean existAccountInDataSet(String datasetId, String modelId) {
		// True when any Account member of the model is stored under the data set.
		QFilter modelQf = new QFilter("model", QCP.equals, Long.parseLong(modelId));
		QFilter qFilter = new QFilter("dataset", QCP.equals, Long.parseLong(datasetId));
		return QueryServiceHelper.exists("epm_accountmembertree", new QFilter[]{modelQf,qFilter});
	}
	
	private void preAndNextSearch(String key) {
		// Moves through cached search hits: rowlist is the hit id list and rowcount the current
		// index. Up at index 0 and down at the last index only show a tip. Otherwise the index
		// moves by one, is cached, and dealEbMembSearch reveals that member without collapsing the
		// tree. For example, with 3 hits at index 1, down goes to 2 and the next down shows the
		// last-item tip.
		if ("imageup".equals(key) || "imagedown".equals(key)) {
			String rowcache = this.getPageCache().get(rowlist);
			if (rowcache == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请搜索相关内容", "DataSetListPlugin_48", "epm-eb-formplugin", new Object[0]));
				return;
			}
			Long dimensionID = getAndCacheDimId();

			Long defaultModelId = Long.valueOf(getPageCache().get("KEY_MODEL_ID"));
			String menberentityid = "epm_accountmembertree";
			List<Long> rowList = (List<Long>) SerializationUtils.fromJsonString(rowcache, List.class);

			int rowCount = Integer.parseInt(getPageCache().get(rowcount));
			if ("imageup".equals(key)) {
				if (0 == rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DataSetListPlugin_49", "epm-eb-formplugin", new Object[0]));
					return;
				} else {
					rowCount--;
					this.getPageCache().put(rowcount, String.valueOf(rowCount));
					Long focusID = rowList.get(rowCount);
					dealEbMembSearch(defaultModelId, dimensionID, String.valueOf(focusID), menberentityid, false);
				}
			} else {
				if (rowList.size() - 1 == rowCount) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DataSetListPlugin_50", "epm-eb-formplugin", new Object[0]));
					return;
				} else {
					rowCount++;
					this.getPageCache().put(rowcount, String.valueOf(rowCount));
					Long focusID = rowList.get(rowCount);
					dealEbMembSearch(defaultModelId, dimensionID, String.valueOf(focusID), menberentityid, false);
				}
			}
		}

	}

	
	/**
	 * 添加维度
	 */
	private void addSelectDim(@NotNull String datasetId) {
		// Opens the modal dimension picker for the data set. It passes the dimension numbers
		// already in the grid, serialized to Base64, so they can be excluded, plus the business
		// model id. A data set without a business model only gets a tip. The picker closes back to
		// ADD_DIM_CLOSECALLBACK.
		List<String> dims = getEntryEntiryDimsNumber();

        Long businessModelId = DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(Long.parseLong(datasetId));
        if(IDUtils.isNull(businessModelId))
        {
            this.getView().showTipNotification(ResManager.loadKDString("业务模型为空。", "DataSetListPlugin_51", "epm-eb-formplugin", new Object[0]));
            return;
        }
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_dimselect");
		showParameter.setCustomParam("model", getPageCache().get("KEY_MODEL_ID"));
        showParameter.setCustomParam("existdims", SerializationUtils.serializeToBase64(dims));
		showParameter.setCustomParam("dataset", datasetId);
        showParameter.setCustomParam("bizId", String.valueOf(businessModelId));
		CloseCallBack closeCallBack = new CloseCallBack(this, ADD_DIM_CLOSECALLBACK);
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setShowTitle(true);
		getView().showForm(showParameter);
	}

	/**
	 * 当前选中的节点id
	 *
	 * @return
	 */
	private String getCurrentNodeId() {
		// Focus id of the left tree, null when nothing is focused. Many callers parse it as a
		// long, so they need a focused node.
		TreeView treeView = (TreeView) this.getControl(TREEVIEWAP);
		return treeView.getTreeState().getFocusNodeId();
	}

	/**
	 * 删除分类
	 */
	private void deleteCatalog(String nodeId) {
		// Deletes a catalog and every catalog id from getNodeAllChildId, but only when none of
		// them holds a data set. Nodes with parent id "0" or empty count as root and are refused.
		// The tree is rebuilt after a delete.
		TreeNode currentNode = getSelectedNode(nodeId);
		if (currentNode == null) {
			throw new KDBizException(ResManager.loadKDString("节点信息获取失败。", "DataSetListPlugin_52", "epm-eb-formplugin", new Object[0]));
		}
		String parentId = currentNode.getParentid();
		if ("0".equals(parentId) || "".equals(parentId)) {
			this.getView().showTipNotification(ResManager.loadKDString("根节点不可删除。", "DataSetListPlugin_53", "epm-eb-formplugin", new Object[0]));
		} else {
			// 当前分类下所有分类的id
			List<Long> childNodeIds = getNodeAllChildId(nodeId);
			if (!childNodeIds.isEmpty()) {
				QFBuilder qb = new QFBuilder(new QFilter("catalog", "in", childNodeIds));
				if (QueryServiceHelper.exists("eb_dataset", qb.toArrays())) {
					this.getView().showTipNotification(ResManager.loadKDString("当前节点或下级子节点存在数据集，无法删除。", "DataSetListPlugin_54", "epm-eb-formplugin", new Object[0]));
					return;
				}
				qb = new QFBuilder(new QFilter("id", "in", childNodeIds));
				DeleteServiceHelper.delete("eb_datasetcatalog", qb.toArrays());
                initTree(null, getModelId(), true);
			}
		}
	}

	/**
	 * 删除数据集
	 */
	private void deleteDataSet(String nodeId) {
		// Deletes a data set after confirmation. CubeUtils deletes its cube data when
		// checkDeleteDataSet passes. For models needing OLAP, each existing cube is dropped, with
		// errors only shown as a notification. Then the eb_dataset record is deleted, a log
		// written and the tree rebuilt.
		if (nodeId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个节点。", "DataSetListPlugin_55", "epm-eb-formplugin", new Object[0]));
			return;
		} else {
			TreeNode currentNode = this.getSelectedNode(nodeId);
			if (currentNode == null) {
				throw new KDBizException(ResManager.loadKDString("节点信息获取失败。", "DataSetListPlugin_52", "epm-eb-formplugin", new Object[0]));
			}
			Long modelId = getModelId();
			Long datasetId = Long.valueOf(currentNode.getId());
			DynamicObject model = (DynamicObject) this.getModel().getValue("model");
			if (model == null) {
				throw new KDBizException(ResManager.loadKDString("请选择体系。", "DataSetListPlugin_56", "epm-eb-formplugin", new Object[0]));
			}

            CubeUtils utils = CubeUtils.get();
            if(utils.checkDeleteDataSet(modelId,datasetId)) {
                utils.deleteDataSet(modelId, datasetId);
            }

            if (ShrekOlapServiceHelper.needDMLOlap(model)) {
                // Only id and number are loaded, from cache, to build the Dataset wrappers that
                // the cube helper needs.
                Map<Object, DynamicObject> datasetMap = BusinessDataServiceHelper.loadFromCache("eb_dataset", "id, number", new QFilter("id", "=", datasetId).toArray());
                Model shrekModel = Model.of(model);
                List<Dataset> datasets = Dataset.of(datasetMap);
                try {
                    for (Dataset dataset : datasets) {
                        if (ShrekOlapServiceHelper.existCube(shrekModel, dataset)) {
                            ShrekOlapServiceHelper.dropCube(shrekModel, Collections.singletonList(dataset));
                        }
                    }
                } catch (Exception ex) {
                    getView().showErrorNotification(ex.getMessage());
                }
            }
			// The record is deleted after the cube step whatever its outcome, since cube errors
			// are caught above and not rethrown.
			QFBuilder qb = new QFBuilder(new QFilter("id", "=", datasetId));
			DeleteServiceHelper.delete("eb_dataset", qb.toArrays());
			writeLog("delete", new MultiLangEnumBridge("删除", "DataSetListPlugin_8", "epm-eb-formplugin"), new MultiLangEnumBridge("数据集删除成功。", "DataSetListPlugin_57", "epm-eb-formplugin"));
			initTree(null, getModelId(), true);
		}
	}

	/**
	 * 得到当前分类及所有子分类的id
	 *
	 * @return
	 */
	public List<Long> getNodeAllChildId(String nodeId) {
		// The node id is always first. Other catalogs of the model are added when their longname
		// contains the id as text. The result is never empty, and catalogs deeper in the same path
		// are included.
		List<Long> ids = new ArrayList<Long>(16);
		ids.add(Long.parseLong(nodeId));
		QFBuilder qb = new QFBuilder(new QFilter("model", "=", getModelId()));
		qb.add("longname", "like", "%" + nodeId + "%");
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_datasetcatalog", "id", qb.toArrays(), null);
		while (dataSet.hasNext()) {
			Row row = dataSet.next();
			ids.add(row.getLong("id"));
		}
		dataSet.close();
		return ids;
	}

	/**
	 * 弹出数据集分类表单
	 */
	private void showFormCatalog(String nodeId, boolean isAddNew) {
		// Adding passes the node as parent and id 0, which opens a new record. Editing opens the
		// node's record in EDIT status, except for the cached head node.
		Map<String, Object> params = new HashMap<>();
		params.put("model", getPageCache().get("KEY_MODEL_ID"));
		CloseCallBack closeCallBack = new CloseCallBack(this, ADD_CATALOG_CLOSECALLBACK);
		if (isAddNew) {
            long id = Long.parseLong(nodeId);
            params.put("parent", id);
			showForm("eb_datasetcatalog", params, closeCallBack, 0);
		} else {
            //根节点不可修改
            if (nodeId.equals(getPageCache().get(HEADNODEID))) {
                this.getView().showTipNotification(ResManager.loadKDString("根节点不可修改。",
                        "DataSetListPlugin_58", "epm-eb-formplugin", new Object[0]));
                return;
            }
            long id = Long.parseLong(nodeId);
            showForm("eb_datasetcatalog", params, closeCallBack, id);
		}
	}

	/**
	 * 弹出数据集表单
	 */
	private void showFormDataset(String nodeId, boolean isAddNew) {
		// Adding passes the catalog node id to the new data set. Editing uses the node id as
		// primary key, since data set nodes carry the data set id.
		if (nodeId == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个数据集分类。", "DataSetListPlugin_59", "epm-eb-formplugin", new Object[0]));
			return;
		}
		Map<String, Object> params = new HashMap<>();
		params.put("model", getPageCache().get("KEY_MODEL_ID"));
		CloseCallBack closeCallBack = new CloseCallBack(this, ADD_DATASET_CLOSECALLBACK);
		if (isAddNew) {
			params.put("catalog", nodeId);
			showForm("eb_dataset", params, closeCallBack, 0);
		} else {
            long id = Long.parseLong(nodeId);
            showForm("eb_dataset", params, closeCallBack, id);
        }
    }

	/**
	 * 弹出表单
	 */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, long id) {
        // Opens formId modally. A non-zero id opens that record in EDIT status, and 0 keeps the
        // default status for a new record. Empty params and a null callback are skipped.
        BaseShowParameter param = new BaseShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId(formId);
        if (id != 0) {
            param.setPkId(id);
            param.setStatus(OperationStatus.EDIT);
        }
        if (params.size() > 0) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(param);
    }

	/**
	 * 设置数据集默认维度
	 */
	private void setDefaultDim(Long modelId,String returnData) {
        // Runs after a new data set is saved. If it already has a preset non-Account dimension,
        // only the Account dimension is synced into its cube. Otherwise every preset non-Account
        // dimension of the model is appended to its entry and saved. When the model needs OLAP,
        // the data set is reloaded and its cube created.
        long datasetId = Long.parseLong(returnData);
        QFilter dataQf = new QFilter("id", "=", datasetId);
        QFilter existdimQf=new QFilter("entryentity.datasetdim.number", "in", DataSetPresetDimEnum.getNumberExcludeAccount());
        boolean isExist = QueryServiceHelper.exists("eb_dataset", new QFilter[] { dataQf,existdimQf });
        if (isExist) {
            // 已存在预置维度，只同步多维数据
            syncOlapData(datasetId);
            return;
        }
        String entity = "epm_dimension";
        String selects = "id,number,name,dseq";
        QFilter modelQf = new QFilter("model", "=", modelId);
        QFilter dimQf=new QFilter("number", "in", DataSetPresetDimEnum.getNumberExcludeAccount());
        DynamicObjectCollection dims = QueryServiceHelper.query(entity, selects, new QFilter[] { modelQf,dimQf });

        DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
        DynamicObjectCollection dcs = dataset.getDynamicObjectCollection("entryentity");
        for (DynamicObject dim : dims) {
            DynamicObject d = new DynamicObject(dcs.getDynamicObjectType());
            d.set("datasetdim", dim.getLong("id"));
            dcs.add(d);
        }
        dataset.set("entryentity", dcs);
        SaveServiceHelper.save(new DynamicObject[] { dataset });
        DynamicObject modelObj = dataset.getDynamicObject("model");
        if (ShrekOlapServiceHelper.needDMLOlap(modelObj)) {
            // Reloads so the cube is built from the saved entry, not from the object modified
            // above.
            dataset = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            ShrekOlapServiceHelper.createCube(Model.of(modelObj), Dataset.of(dataset), modelCache, ShrekConfigServiceHelper.getBgMDConfig());
        }
    }

	private void syncOlapData(Long datasetId) {
		// Pushes the Account dimension into the data set's cube, and only when the model needs
		// OLAP.
		Long modelId = getModelId();

		DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
		String dimNumber = SysDimensionEnum.Account.getNumber();
		if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(dimNumber)) {
		    if (ShrekOlapServiceHelper.needDMLOlap(model)) {
                DynamicObject dataset = BusinessDataServiceHelper.loadSingle(datasetId, "eb_dataset");
                ShrekOlapServiceHelper.updateDimension(Model.of(model), Collections.singletonList(Dataset.of(dataset)), dimNumber, null, ShrekConfigServiceHelper.getBgMDConfig());
            }
        }
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// Dispatches popup results by action id. The Account dimension id is resolved first for
		// every callback, because the member-import branches need it.
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
		List<String> dimList = DataSetPresetDimEnum.getNumberExcludeAccount();
		IDataModel iDataModel = this.getModel();
        Long dimensionId = getAndCacheDimId();
		switch (key) {
            case ADD_CATALOG_CLOSECALLBACK:
                if (backData != null) {
                    String newID;
                    // The catalog form may return a list of ids or a single value. The first
                    // element, or the value itself, becomes the new node id passed to initTree.
                    if (backData instanceof List && !(((List<Object>) backData).isEmpty())) {
						newID = IDUtils.toString(((List<Object>) backData).get(0));
					} else {
						newID = String.valueOf(backData);
					}
					initTree(newID, getModelId(), Boolean.TRUE);
				}
				break;
            // A new data set gets its default dimensions first. Then the tree is rebuilt and the
            // new node is loaded as if it had been clicked.
            case ADD_DATASET_CLOSECALLBACK:
                if (backData != null) {
                    String newID = String.valueOf(backData);

                    setDefaultDim(getModelId(), newID);

                    //刷新左树
                    initTree(newID, getModelId(), Boolean.TRUE);
                    //左树下刷新右分录
					treeViewMapTreeNodeClick(newID);
				}
				break;
            case ADD_DIM_CLOSECALLBACK:
                if (backData != null) {
					// The picker returns a map whose key is a map of dimension id to number, and
					// whose value holds rows used to relate accounts. Only the first key is used
					// for grid rows.
					Map<Map<Long, String>, DynamicObjectCollection> dMap = (Map<Map<Long, String>, DynamicObjectCollection>) backData;
					List<Long> curDims = getEntryEntiryDims();
                    Map<Long, String> dims = dMap.keySet().iterator().next();
                    // An empty grid is rebuilt in one batch. Otherwise rows are inserted after the
                    // existing ones between beginInit and endInit. For example, 4 existing
                    // dimensions and 2 picked insert rows at 4 and 5.
                    if (curDims.size() == 0) {
						iDataModel.deleteEntryData(ENTRYENTITY);
						iDataModel.batchCreateNewEntryRow(ENTRYENTITY, dims.size());
                        int index = 0;
                        for (Map.Entry<Long, String> entry : dims.entrySet()) {
                            iDataModel.setValue("dimnumber", entry.getValue(), index);
                            iDataModel.setValue("dimname", entry.getKey(), index);
                            if (dimList.contains(entry.getValue())) {
								iDataModel.setValue("issysset", "1", index);
							} else {
								iDataModel.setValue("issysset", "0", index);
							}
							index++;
						}
					} else {
                        int index = curDims.size();
						iDataModel.beginInit();
                        for (Map.Entry<Long, String> entry : dims.entrySet()) {
							iDataModel.insertEntryRow(ENTRYENTITY, index);
                            iDataModel.setValue("dimnumber", entry.getValue(), index);
							iDataModel.setValue("dimname", entry.getKey(), index);
                            if (dimList.contains(entry.getValue())) {
								iDataModel.setValue("issysset", "1", index);
							} else {
								iDataModel.setValue("issysset", "0", index);
							}
							index++;
						}
						iDataModel.endInit();
					}
					getView().updateView(ENTRYENTITY);
					// Any failure while saving or relating accounts is rethrown as KDBizException
					// with the same message.
					try {
						this.saveDims();
						// 按新增维度处理数据集下科目关联的成员
                        dealAccountRelate(dMap);
                    } catch (Exception e) {
                        throw new KDBizException(e.getMessage());
                    }
				}
				break;
            case ADD_DIM_CLOSECALLBACK_NO_DEAL:
                addDimCloseCallBack(backData, dimList);
                break;
            case BTN_ADD_MEMBER:
            case "sysimport":
            case "importPage":
                // Member add, system import and import check the Account dimension, then fall
                // through to hyperLinkClose, which refreshes members.
                CubeUtils.get().checkDimension(getModelId(),dimensionId);
            case "hyperLinkClose":
            	refreshMembers();
				break;
            case "model":
                // The model F7 result sets the label and the model field, and returns when nothing
                // was chosen. It then falls through to refreshMembers and refreshList, as disable
                // and enable do. batchUpdate only refreshes the list.
                if(backData == null) {
                    return;
                }
                ListSelectedRowCollection seleModel = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                String modelName = seleModel.get(0).getName();
                Object model = seleModel.get(0).getPrimaryKeyValue();
                ((Label)this.getControl(MODELLABEL)).setText(modelName);
                this.getModel().setValue("model", model);
                case BTN_DISABLE:
                case BTN_ENABLE:
                    refreshMembers();
                case "batchUpdate":
                    refreshList();
                break;
            default:
                break;
        }
    }

    private void addDimCloseCallBack(Object backData,List<String> dimList) {
        // Handles picker results delivered as a Base64-serialized map of dimension id to number.
        // Rows are appended like in ADD_DIM_CLOSECALLBACK. Then the dimensions are saved, default
        // members are added to apply templates as hidden dimensions, and analysis-report dimension
        // groups are recomputed. Finally a rule event and a DataSetAddDimEvent are posted
        // asynchronously.
        if (backData != null) {
            Map<Long, String> dims = (Map<Long, String>) SerializationUtils.deSerializeFromBase64((String)backData);
            List<Long> curDims = getEntryEntiryDims();
            IDataModel iDataModel = this.getModel();
            if (curDims.size() == 0) {
                iDataModel.deleteEntryData("entryentity");
                iDataModel.batchCreateNewEntryRow("entryentity", dims.size());
                int index = 0;
                for (Map.Entry<Long, String> dim : dims.entrySet()) {
                    iDataModel.setValue("dimnumber", dim.getValue(), index);
                    iDataModel.setValue("dimname", dim.getKey(), index);
                    if (dimList.contains(dim.getValue())) {
                        iDataModel.setValue("issysset", "1", index);
                    } else {
                        iDataModel.setValue("issysset", "0", index);
                    }
                    index++;
                }
            } else {
                int index = curDims.size();
                iDataModel.beginInit();
                for (Map.Entry<Long, String> dim : dims.entrySet()) {
                    int i = this.getModel().insertEntryRow("entryentity", index);
                    iDataModel.setValue("dimnumber", dim.getValue(), i);
                    iDataModel.setValue("dimname", dim.getKey(), i);
                    if (dimList.contains(dim.getValue())) {
                        iDataModel.setValue("issysset", "1", index);
                    } else {
                        iDataModel.setValue("issysset", "0", index);
                    }
                    index++;
                }
                iDataModel.endInit();
            }
            this.getView().updateView("entryentity");

            // ===================准备数据
            Long modelId=getModelId();
            Long datasetId=IDUtils.toLong(getCurrentNodeId());

            // Failures are rethrown as KDBizException. The finally block writes the operation log
            // listing the added dimension numbers joined with commas, even when a step failed.
            try {
                //保存
                this.saveDims();
                updateApplyTempAfterAddDim(dims);

                //重算单据条件组设置
                AnalyseReportUtil.getInstance().updateDimGroups(modelId,datasetId);

                // 触发规则执行
                RuleEvent ruleEvent = new RuleEvent();
                ruleEvent.setRuleEventTypeEnum(RuleEventTypeEnum.ADD_DIMENSION);
                ruleEvent.setModelIdLong(modelId);
                EventBusUtil.asyncPost(ruleEvent);

                //发布数据集新增维度事件
                DataSetAddDimEvent addDimEvent=new DataSetAddDimEvent();
                addDimEvent.setDataSetId(datasetId);
                addDimEvent.setModelId(modelId);
                addDimEvent.setDims(dims);
                EventBusUtil.asyncPost(addDimEvent);
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }finally {
                MultiLangEnumBridge opName = new MultiLangEnumBridge("数据集增加维度", "DataSetListPlugin_78", "epm-eb-formplugin");
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("数据集增加维度：%1$s。",
                        "DataSetListPlugin_79", "epm-eb-formplugin");
                writeLog(null, "addnew", opName, opDescription, new String[] { kd.epm.eb.common.utils.StringUtils.join(dims.values(), ',') });
            }
        }
    }

	/**
	 * 获取数据集下所有的科目
	 *
	 * @param datasetId
	 * @return
	 */
	private DynamicObjectCollection loadAccountInDataSet(String datasetId) {
		// Loads the accounts of the data set in the current model, including the isrelated and
		// relatedaccount fields.
		String selectMemberFields = "id,number,name,dataset,isrelated,relatedaccount";
		QFilter qFilter = new QFilter("dataset", QCP.equals, Long.parseLong(datasetId));
		QFilter modelQf = new QFilter("model", QCP.equals, getModelId());
		return QueryServiceHelper.query("epm_accountmembertree", selectMemberFields, new QFilter[] { modelQf, qFilter });
	}

	private List<Object> loadAccountIds(String datasetId) {

		// Primary keys of the data set's accounts. dealAccountRelate only uses them to check that
		// accounts exist.
		QFilter qFilter = new QFilter("dataset", QCP.equals, Long.parseLong(datasetId));
		QFilter modelQf = new QFilter("model", QCP.equals, getModelId());
		return QueryServiceHelper.queryPrimaryKeys("epm_accountmembertree", new QFilter[] { modelQf, qFilter }, null, 10);
	}

	/**
	 * 处理新维度的成员关联
	 *
	 * @param dMap 新增的维度及其关联行数据
	 */
	private void dealAccountRelate(Map<Map<Long, String>, DynamicObjectCollection> dMap) {
		// Does nothing when the data set has no accounts. The single dMap entry gives the new
		// dimension ids and the picker rows, and a missing part throws. The dimensions' metadata
		// is loaded, keyed by id, and handed to dealadd.
		String dataSetId = getCurrentNodeId();
        List<Object> dynamicObjects = loadAccountIds(dataSetId);
		if (dynamicObjects == null || dynamicObjects.size() == 0) {
			return;
		}
		Map<Long, String> newDims = null;
		DynamicObjectCollection entryentiry = null;
		for (Map.Entry<Map<Long, String>, DynamicObjectCollection> entry : dMap.entrySet()) {
			newDims = entry.getKey();
			entryentiry = entry.getValue();
		}
		if (newDims == null || entryentiry == null) {
			throw new KDBizException(ResManager.loadKDString("数据异常", "DataSetListPlugin_60", "epm-eb-formplugin", new Object[0]));
		}
		//维度的成员值
		Map<Long, DynamicObject> newDimMap = new HashMap<>();
        DynamicObjectCollection dimensions = DimensionServiceHelper.queryDimensionByIds(getModelId(), newDims.keySet().toArray(new Long[0]), "id,name,number,shortnumber,issysdimension,fieldmapped");
		for (DynamicObject dimension : dimensions) {
			newDimMap.put(dimension.getLong("id"), dimension);
		}

        // 遍历科目，将新增的维度的成员值加进去
        dealadd(newDimMap, entryentiry);
	}

    private void dealadd(Map<Long, DynamicObject> dims, DynamicObjectCollection rowData) {
        // For each picker row, keyed by its account id, loads the account. For every new dimension
        // it appends a relation row to entryentity3 with the row's member. A system dimension's
        // member is read from the field named by its lower-cased number, so Entity reads entity.
        // Others are read from their fieldmapped field. Missing members are skipped, an account
        // with no row throws, and all accounts are saved in one call.
        if (rowData.size() == 0 || dims.size() == 0) {
            return;
        }
        Map<Long, DynamicObject> maps = new HashMap<>();
        for (DynamicObject row : rowData) {
            DynamicObject account = row.getDynamicObject("account");
            maps.put(account.getLong("id"), row);
        }
        // 查询行上的科目
        DynamicObject[] others = queryAccountById(maps.keySet().toArray(new Long[0]));
        for (DynamicObject other : others) {
            DynamicObject row = maps.get(other.getLong("id"));
            if (row == null) {
                throw new KDBizException(ResManager.loadKDString("处理科目关联失败。", "DataSetListPlugin_61", "epm-eb-formplugin", new Object[0]));
            }
            //关联科目的维护关联成员
            DynamicObjectCollection dynamicObjects = other.getDynamicObjectCollection("entryentity3");

            for (Map.Entry<Long, DynamicObject> entry : dims.entrySet()) {
                DynamicObject member = entry.getValue();
                DynamicObject dim = entry.getValue();

                String dimNumber = dim.getString("number");
                // 取行上该维度的成员，行上没有该维度的就直接跳过
                if (member.getBoolean("issysdimension")) {
                    member = row.getDynamicObject(dimNumber.toLowerCase());
                } else {
                    member = row.getDynamicObject(member.getString("fieldmapped"));
                }
                //赋值
                if (member == null) {
                    continue;
                }
                DynamicObject dynamicObject = dynamicObjects.addNew();
                dynamicObject.set("dimid", dim.getString("id"));
                dynamicObject.set("dimnumber", dimNumber);
                dynamicObject.set("memberid", member.getString("id"));
                dynamicObject.set("membernumber", member.getString("number"));
                dynamicObject.set("source", "1");
            }
        }
        SaveServiceHelper.save(others);
    }

	private DynamicObject[] queryAccountById(Long[] ids) {
		// Loads full epm_accountmembertree objects by id, using the type of a newly created
		// object.
		return BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("epm_accountmembertree").getDynamicObjectType());
	}
	
    private void initTree(String newId, Long modelId, Boolean isDataCube) {
        // Delegates tree building to DataSetTreeCommon, giving it this form's cache keys and tree
        // control name.
        DataSetTreeCommon dataSetobj=new DataSetTreeCommon();
        dataSetobj.setCache_focusnodeid(FOCUSNODEID);
        dataSetobj.setCache_headnodeid(HEADNODEID);
        dataSetobj.setTreeViewctrlName(TREEVIEWAP);
        dataSetobj.initTree(newId,modelId,isDataCube,this);
    }

	/**
	 * 刷新成员
	 */
	public void refreshMembers() {
		// Reloads the member tree but keeps the user's view. It records the focused row and
		// expanded node ids, then reloads through refreshList with keepTree true. For each
		// expanded id it loads that row's children, expands the collected rows in ascending order,
		// and reselects the old row index.
		clearCache();
		TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
		int focusRowIndex = this.getModel().getEntryCurrentRowIndex(TREEENTRYENTITY);

		this.getPageCache().put("keepTree", "true");
		List<String> expandIds = (List) treeEntry.getExpandNodes();
		if (expandIds == null) {
			expandIds = new ArrayList<>();
		}

		this.refreshList();

		Set<Integer> rowIndexs = new LinkedHashSet();
		DynamicObjectCollection objs = null;
		for (int i = 0; i < expandIds.size(); i++) {
			int row = -1;
			if (objs == null) {
				objs = this.getModel().getEntryEntity(TREEENTRYENTITY);
			}
			// Each pass takes the first row whose id was expanded and is not yet handled. After
			// loading children, objs is set to null so the next pass re-reads the entry with the
			// inserted rows.
			for (int j = 0; j < objs.size(); j++) {
				if (expandIds.contains(objs.get(j).getString("id"))) {
					row = j;
					if (!rowIndexs.contains(row)) {
						rowIndexs.add(row);
						break;
					}
					row = -1;
				}
			}
			if (row >= 0) {
				Map<String, Object> map = new HashMap<>();
				map.put("rowkey", row);
				map.put("id", objs.get(row).get("id"));
				treeEntry.loadChildrenData(map);
				objs = null;
			}
		}
		treeEntry.expandOne(rowIndexs.stream().mapToInt(Integer::intValue).sorted().toArray());
		treeEntry.selectRows(focusRowIndex);

		this.getPageCache().put("keepTree", "false");
	}

	public void refreshList() {
		// Clears the member entry and reloads it only for data set nodes. A missing or typeless
		// node leaves it unchanged, and a catalog leaves it empty.
		TreeView tree = (TreeView) this.getView().getControl(TREEVIEWAP);
		TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
		String nodeId = tree.getTreeState().getFocusNodeId();
		if (nodeId == null) {
			return;
		}
		TreeNode treeNode = getSelectedNode(nodeId);
		@SuppressWarnings("unchecked")
		Map<String, String> dataMap = (Map<String, String>) treeNode.getData();
		String type = dataMap.get("type");
		if (StringUtils.isEmpty(type)) {
			return;
		}
		this.getModel().deleteEntryData(TREEENTRYENTITY);
		if ("dataset".equals(type)) {
			refreshAccountEntry(treeEntry, nodeId);
		}
		clearCache();

	}

	private List<Long> getEntryEntiryDims() {
		// Dimension ids in grid order. saveDims writes them to the data set in this order.
		DynamicObjectCollection entitys = this.getModel().getEntryEntity(ENTRYENTITY);
		List<Long> dims = new ArrayList<>();
		for (DynamicObject entity : entitys) {
			dims.add(entity.getLong("dimname.id"));
		}
		return dims;
	}

	private List<String> getEntryEntiryDimsNumber() {
		// Dimension numbers in grid order, sent to the picker as the dimensions already present.
		DynamicObjectCollection entitys = this.getModel().getEntryEntity(ENTRYENTITY);
		List<String> dims = new ArrayList<>();
		for (DynamicObject entity : entitys) {
			dims.add(entity.getString("dimname.number"));
		}
		return dims;
	}

	private void saveDims() {
		// Replaces the data set's stored dimension entry with the grid's dimensions in grid order,
		// saves it, and runs CubeUtils checks on the data set and on those dimensions plus
		// Account. When the model needs OLAP, the cube follows the size difference. For example,
		// stored {A,B,C} with grid {A,B,C,D} adds D, and grid {A,C} drops B. Equal sizes leave the
		// cube unchanged.
		String dataSetId = getCurrentNodeId();
		List<Long> newDimIds = getEntryEntiryDims();

		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(dataSetId), "eb_dataset");
		DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection(ENTRYENTITY);
		// Old ids are captured before the collection is cleared, for the cube diff below.
		Set<Long> oldDimIds = dynamicObjects.stream().map(p -> p.getLong("datasetdim.id")).collect(Collectors.toSet());
		dynamicObjects.clear();
		DynamicObjectType dynamicObjectType = dynamicObjects.getDynamicObjectType();
		for (Long dim : newDimIds) {
			DynamicObject d = new DynamicObject(dynamicObjectType);
			d.set("datasetdim", dim);
			dynamicObjects.add(d);
		}
		dynamicObject.set(ENTRYENTITY, dynamicObjects);
		SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
		
		Long modelId = getModelId();
		CubeUtils.get().checkDataset(modelId, Long.valueOf(dataSetId));
		Long accountId = getAndCacheDimId();
		List<Long> dimsList = new ArrayList<>(newDimIds);
		dimsList.add(accountId);
		CubeUtils.get().checkDimension(modelId, dimsList.toArray(new Long[0]));
		
		DynamicObject model = dynamicObject.getDynamicObject("model");
		if (ShrekOlapServiceHelper.needDMLOlap(model)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Dataset dataset = new Dataset(Long.parseLong(dataSetId), dynamicObject.getString("number"));
            dataset.addViewIds(BusinessModelServiceHelper.getViewIds(dynamicObject.getLong("businessmodel.id")));
            if (newDimIds.size() > oldDimIds.size()) {
                // newDimIds is a list built fresh by getEntryEntiryDims, so removing ids changes
                // neither the grid nor dimsList.
                newDimIds.removeAll(oldDimIds);
                for (Long dim : newDimIds) {
                    dataset.addDimension(modelCacheHelper.getDimension(dim));
                }
                ShrekOlapServiceHelper.addCubeDimension(Model.of(model), dataset, newDimIds, modelCacheHelper, ShrekConfigServiceHelper.getBgMDConfig());
            } else if (oldDimIds.size() > newDimIds.size()) {
                // Removes the kept ids from the old set, leaving only the dropped dimensions to
                // add to the Dataset for dropCubeDimensions.
                newDimIds.forEach(oldDimIds::remove);
                for (Long dim : oldDimIds) {
                    dataset.addDimension(modelCacheHelper.getDimension(dim));
                }
                ShrekOlapServiceHelper.dropCubeDimensions(Model.of(dynamicObject.getDynamicObject("model")), dataset);
            }
        }
    }

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // For the model F7 only: adds the user's model filters to the field's own filters, sets
        // close id model, and applies remembered selections through NewF7Utils.
        String key = beforeF7SelectEvent.getProperty().getName();
        if ("model".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("model")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(ModelUtil.getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            showParameter.setCloseCallBack(new CloseCallBack(this, "model"));
            // 记忆搜索
            NewF7Utils.dealSelectRows(showParameter, beforeF7SelectEvent);
        }
	}

	public TreeNode getCacheLefTreeRoot() {
        // Deserializes the left tree from the treelist page-cache entry on every call, and throws
        // when that entry is absent.
        String rootStr = this.getPageCache().get("treelist");
		if (rootStr == null) {
			throw new KDBizException(ResManager.loadKDString("左树缓存获取失败。", "DataSetListPlugin_62", "epm-eb-formplugin", new Object[0]));
		}
		TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(rootStr);
		return root;
	}

	/**
	 * from缓存中获取当前选中的TreeNode
	 *
	 * @param nodeId 当前选中的节点的ID
	 * @return 选中的节点
	 */
	private TreeNode getSelectedNode(String nodeId) {
		// Returns null for a null id. Otherwise it searches the cached tree.
		if (null == nodeId) {
			return null;
		}
		TreeNode root = getCacheLefTreeRoot();
		return root.getTreeNode(nodeId);
	}

	@Override
	public Long getModelId() {
		// Prefers the model chosen in the F7 field and falls back to the parent's value when the
		// field is empty.
		Long f7SelectId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        if (f7SelectId == null) {
            return super.getModelId();
        }
        return f7SelectId;
    }

    // =====================================科目明细-获取科目操作

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// number in the member tree opens that member. dimnumber in the dimension grid opens
		// dimension management for that dimension.
		super.hyperLinkClick(event);
        String key = event.getFieldName();
        if ("number".equals(key)) {
			DynamicObjectCollection dyc = this.getModel().getEntryEntity(TREEENTRYENTITY);
            DynamicObject dy = dyc.get(event.getRowIndex());
            String selectMemberId = dy.getString("id");
            onhyperLinkClick(selectMemberId);
        }
		if ("dimnumber".equals(key)) {
			DynamicObjectCollection dyc = this.getModel().getEntryEntity(ENTRYENTITY);
			DynamicObject dy = dyc.get(event.getRowIndex());
			//维度编码
			String dimnumber = dy.getString("dimnumber");
			openDimensionDisplayList(dimnumber);
		}

	}
	//跳转维度管理表单
	private void openDimensionDisplayList(String dimNumber) {
		// datasetDimId is the dimension id looked up by number in the current model, and null when
		// there is no match.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("epm_dimensionmanager");
		showParameter.setCaption(ResManager.loadKDString("维度管理", "DataSetListPlugin_63", "epm-eb-formplugin", new Object[0]));
		showParameter.setCustomParam("model", getPageCache().get("KEY_MODEL_ID"));
		showParameter.setCustomParam("datasetDimId", getDimensionId(dimNumber));
		//设置主页面签
		XKMerge.setMainNewTabPage(getView(), showParameter, getBizAppId());

		this.getView().showForm(showParameter);
	}
    protected void onhyperLinkClick(String selectMemberId) {

    	// Opens the Account dimension in EDIT status when the clicked member has level 1. Deeper
    	// members open their own record in a page whose id joins the member number, this page id
    	// and the app number. A missing member gets level 0 and returns in the else branch. A
    	// missing dimension opens nothing.
    	Long dimensionID=getAndCacheDimId();
        String selectFields = "membermodel,name";
        QFilter filter = new QFilter("id", QCP.equals, dimensionID);
        QFilter[] filters = { filter };
        DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension",selectFields, filters);
		
        if(dimension != null) {
            DynamicObject member = QueryServiceHelper.queryOne(dimension.getString("membermodel"),"level,storagetype,membersource,number", new QFilter[] { new QFilter("id", QCP.equals, Long.parseLong(selectMemberId)) });
            int level=0;
            String fStoragetype="";
            if(member!=null){
                level=member.getInt("level");
                fStoragetype=member.getString("storagetype");
            }
            if(1==level){
                Map<String, Object> openParameter = new HashMap<String, Object>();
                openParameter.put("formId", "epm_dimension");
                openParameter.put("pkId", String.valueOf(dimensionID));
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
                showParameter.setStatus(OperationStatus.EDIT);
                // Storage type "3" adds the shared label to the dimension form.
                if("3".equals(fStoragetype)) {
                    showParameter.setCustomParam("isstorage", ResManager.loadKDString("共享","DataSetListPlugin_64", "epm-eb-formplugin",new Object[0]));
                }
                String dimensionName=ResManager.loadKDString("科目", "DataSetListPlugin_14", "epm-eb-formplugin", new Object[0]);
                showParameter.setCustomParam("dimensionName", dimensionName);
                showParameter.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                showParameter.setCustomParam("model", getPageCache().get("KEY_MODEL_ID"));
                showParameter.setCustomParam("dimensionId", dimensionID);
                showParameter.setCustomParam("dimensionNumber", "Account");
                showParameter.setCaption(ResManager.loadKDString("维度—编辑", "DataSetListPlugin_65", "epm-eb-formplugin", new Object[0]));
                // 关闭后刷新成员列表
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "hyperLinkClose");
                showParameter.setCloseCallBack(closeCallBack);
                // ACTION弹框透出
                this.getView().showForm(showParameter);
            }else{
                IFormView thisView = this.getView();
                if (member == null){
                    return;
                }
                String markId=member.getString("number");
                String menuPageID = markId + thisView.getPageId()+ModelUtil.queryApp(this.getView()).getAppnum();
                Long modelId = Long.valueOf(getPageCache().get("KEY_MODEL_ID"));


                String membersource = member.getString("membersource");
                showAccountPage(modelId, dimension, dimensionID, selectMemberId, fStoragetype, membersource, menuPageID);
            }
        }
	}
	
	private void showAccountPage(Long modelId, DynamicObject dimension, Long dimensionId, String selectMemberId,
            String fStoragetype, String membersource, String menuPageID) {
		Map<String, Object> openParameter = new HashMap<>();
        // The member form is the dimension's membermodel, opened in EDIT status under the computed
        // page id. Closing it returns hyperLinkClose, which refreshes members.
        String formId = dimension.getString("membermodel");
        openParameter.put("formId", formId);
        openParameter.put("pkId", selectMemberId);
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.setPageId(menuPageID);
        showParameter.setParentPageId(getView().getParentView().getPageId());
        // 设置主页面签
        XKMerge.setMainNewTabPage(this.getView(), showParameter, getBizAppId());
        showParameter.setStatus(OperationStatus.EDIT);
        if ("3".equals(fStoragetype)) {
            showParameter.setCustomParam("isstorage", ResManager.loadKDString("共享", "DataSetListPlugin_64", "epm-eb-formplugin", new Object[0]));
        }
        String dimensionName = ResManager.loadKDString("科目", "DataSetListPlugin_14", "epm-eb-formplugin", new Object[0]);
        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("model", modelId);
        showParameter.setCustomParam("dimensionId", dimensionId);
        showParameter.setCustomParam("dimensionNumber", "Account");
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("membersource", membersource);
        showParameter.setCustomParam("pageid", getView().getPageId());
        showParameter.setCustomParam("parentpageid", getView().getPageId());
        showParameter.setCustomParam("isSysDim", "1");
        showParameter.setCaption(ResManager.loadKDString("科目成员", "DataSetListPlugin_66", "epm-eb-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "hyperLinkClose");
        showParameter.setCloseCallBack(closeCallBack);
        // ACTION弹框透出
        this.getView().showForm(showParameter);
	}
    // =================================搜索接口
	@SuppressWarnings("unchecked")
	protected void Search(String text, int selectRow, Object selectPk) {

		// Finds members of the focused data set whose text matches and reveals the chosen hit. It
		// loads the data set's members plus the Account root in dseq order and drops numbers
		// ending in ._inv. SearchHelper then maps row positions to ids, both for all rows and for
		// the hits. The hit ids and index 0 are cached for preAndNextSearch. beginInit at the
		// start pairs with endInit at the end.
		setTab(true);
		this.getModel().beginInit();
		TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
        
        Long dimensionID = getAndCacheDimId();

        String defaultModelIdStr = getPageCache().get("KEY_MODEL_ID");
        if(kd.bos.util.StringUtils.isEmpty(defaultModelIdStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有体系。", "DataSetListPlugin_67", "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long defaultModelId = Long.valueOf(defaultModelIdStr);
        String menberentityid = "epm_accountmembertree";
        QFilter qcf = new QFilter("model", QCP.equals, defaultModelId);
        QFilter qcd = new QFilter("dimension", QCP.equals, dimensionID);
        QFilter qdataset = new QFilter("dataset", QCP.equals, Long.parseLong(getCurrentNodeId()));
        QFilter qdroot = new QFilter("number", QCP.equals, "Account");
        QFilter[] memberFilters = { qcf, qcd, qdataset.or(qdroot) };
        String selectMemberFields = this.getSelectMemberFields();
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(),
                menberentityid, selectMemberFields, memberFilters, "dseq");
        List<DynamicObject> filterDynamicObjectList = members.stream()
                .filter(item -> {
                    String numberString = item.getString("number");
                    return org.apache.commons.lang3.StringUtils.isNotBlank(numberString)
                        && !numberString.endsWith("._inv");
                })
                .collect(Collectors.toList());
        int memberSize = filterDynamicObjectList.size();
		// No members at all ends quietly, without a tip.
		if (memberSize == 0) {
			return;
		}
        // key行数，value是成员id
		TreeMap<Integer, Long> rowTreeMapAll = new TreeMap<>();
        TreeMap<Integer, Long> rowTreeMap = SearchHelper.getSearchItemId(text, filterDynamicObjectList,
            rowTreeMapAll, true);
        // 搜出来的数据

		if (rowTreeMap.size() == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("当前数据集暂无相关数据。", "DataSetListPlugin_68", "epm-eb-formplugin", new Object[0]));
			treeEntry.selectRows(0);
			return;
		}
		List<Long> rowList = new ArrayList<>(rowTreeMap.values());
        getPageCache().put(rowlist, SerializationUtils.toJsonString(rowList));
		long focusID = rowList.get(0);
        getPageCache().put(rowcount, "0");
		// With a selected row beyond 0, the first hit at or after that member's position becomes
		// current. For example, hits at positions 2, 7 and 9 with the selection at 5 pick 7, whose
		// index in the hit list is 1, so rowcount is 1. With no later hit the first hit stays
		// current.
		if (selectRow > 0 && selectPk != null) {
            int realSelectRow = 0;
            for (Map.Entry<Integer, Long> entry : rowTreeMapAll.entrySet()) {
                if (entry.getValue().toString().equals(String.valueOf(selectPk))) {
                    realSelectRow = entry.getKey();
                    break;
                }
            }
            // 从当前选中行开始查找下一条匹配数据
			for (int i = realSelectRow; i < memberSize; i++) {
				if (rowTreeMap.get(i) != null) {
					focusID = rowTreeMap.get(i);
                    // 获取在列表中的索引
                    Iterator<Map.Entry<Integer, Long>> iterRowTreeMap = rowTreeMap.entrySet().iterator();
                    int selectRowCount = 0;
                    while (iterRowTreeMap.hasNext()) {
                        Map.Entry<Integer, Long> entrySelRow = iterRowTreeMap.next();
                        if (entrySelRow.getValue().equals(focusID)) {
                            break;
                        }
                        selectRowCount++;
                    }
                    getPageCache().put(rowcount, selectRowCount + "");
					break;
				}
			}
		}
		this.dealEbMembSearch(defaultModelId, dimensionID, String.valueOf(focusID), menberentityid, true);
        // Resets the shown-rows set after the search has revealed its target.
        getPageCache().put(allshowrowid, SerializationUtils.toJsonString(new HashSet<String>()));
		this.getModel().endInit();
	}

	/**
	 * 搜索使用的成员字段
	 * @return
	 */
	protected String getSelectMemberFields() {
		// Search fields, with the modifier name aliased to modifier and id also returned as
		// memberid.
		return "id,id as memberid,name,number,dseq,"
				+ "parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level ,description ,accounttype,drcrdirect,disable";
	}
    /*
     * 排除掉多余的父节点
     */
    public static List<Integer> removeExistNodeForSearchShow(List<String> parentlist,
                                                             DynamicObjectCollection currentRowObjs) {
        // parentlist holds the target at index 0 followed by its ancestors. Scanning the entry
        // top-down, it records rows whose id is in the list and requires the list index to fall as
        // it goes, otherwise it throws. It stops once the target row is found. The list is then
        // cut to the entries from 0 through the deepest one found. For example, [F,P,R] with R at
        // row 0 and P at row 3 records [0,3] and leaves [F,P].
        int rowIndex = 0;
        int lastIndex = parentlist.size();
        int currentIndex = lastIndex;
        List<Integer> pRowIndexs = new ArrayList<>();
        if (!currentRowObjs.isEmpty()) {
            for (DynamicObject row : currentRowObjs) {
                String rowId = row.getString("id");
                if (parentlist.contains(rowId)) {
                    if (parentlist.indexOf(rowId) > currentIndex) {
                        // 分录中的父子顺序与成员结构不一致
                        throw new KDBizException(ResManager.loadKDString("成员结构已发生变化，请刷新。", "DataSetListPlugin_69", "epm-eb-formplugin", new Object[0]));
                    }
                    pRowIndexs.add(rowIndex);
                    currentIndex = parentlist.indexOf(rowId);
                }
                if (currentIndex == 0) {
                    break;
                }
                rowIndex++;
            }
        }

        // Also throws when only the last list entry was found and the list holds more than one
        // entry.
        if (currentIndex == lastIndex - 1 && lastIndex != 1) {
            throw new KDBizException(ResManager.loadKDString("成员结构已发生变化，请刷新。", "DataSetListPlugin_69", "epm-eb-formplugin", new Object[0]));
        }
        for (int i = lastIndex - 1; i >= 0; i--) {
            if (currentIndex < i) {
                parentlist.set(i, null);
            }
        }
        parentlist.removeIf(Objects::isNull);
        return pRowIndexs;
    }

    public void dealEbMembSearch(Long model, Long dimension, String focusID, String entityname, boolean isCol){
        // Reveals focusID in the member tree. When the target row is already loaded (a trimmed
        // list of size 1), it selects that row, passes it to cacheSearchedRow and expands the
        // ancestor rows. Otherwise it collects the children of each missing ancestor, the target
        // and the deepest loaded ancestor. It then inserts them under that ancestor's row.
        List<String> parentlist = SearchHelper.getOrgParentNodeList(model, dimension, focusID, entityname);
        Set<String> allShowRowid = new HashSet<>();
        allShowRowid.add(String.valueOf(focusID));
        parentlist.add(0, focusID);

        List<Integer> matchRowIndex = removeExistNodeForSearchShow(parentlist,
                this.getModel().getEntryEntity(TREEENTRYENTITY));
        if (parentlist.size() == 1) {
            // 这里需要除掉可能多余的父节点，最后还是输出来本节点就够了。
            TreeEntryGrid entryGrid = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
            cacheSearchedRow(matchRowIndex.get(matchRowIndex.size() - 1));
            // 选中目标行，其他所有父节点收起，自己就是最后一个row
            entryGrid.selectRows(matchRowIndex.get(matchRowIndex.size() - 1));
            // The target row is removed from the list so that only ancestor rows are expanded.
            matchRowIndex.remove(matchRowIndex.size() - 1);
            int[] pRowIndexs = new int[matchRowIndex.size()];
            for(int i=0;i<matchRowIndex.size();i++) {
                pRowIndexs[i] = matchRowIndex.get(i);
            }
            entryGrid.expandOne(pRowIndexs);
        } else {
            // Drops the target, leaving the missing ancestors and, last, the deepest ancestor
            // already in the entry.
            parentlist.remove(0);
            QFilter qcd = new QFilter("dimension", QCP.equals, dimension);
            for (int i = parentlist.size() - 1; i >= 0; i--) {
                String parentid = parentlist.get(i);
                QFilter qf1 = new QFilter("parent", QCP.equals, IDUtils.toLong(parentid));
                DynamicObjectCollection theSameLevel = QueryServiceHelper.query(entityname, "id", new QFilter[]{qcd,qf1});

                if (theSameLevel != null && theSameLevel.size() > 0) {
                    for (DynamicObject dy : theSameLevel) {
                        allShowRowid.add(dy.getString("id"));
                    }
                }
            }
            allShowRowid.add(parentlist.get(parentlist.size() - 1));
            insertAndRefreshTreeEntry(allShowRowid, entityname, Long.parseLong(focusID), isCol, matchRowIndex.get(matchRowIndex.size() - 1),
                parentlist.get(parentlist.size() - 1));
        }
    }

	protected void insertAndRefreshTreeEntry(Set<String> allShowRowid,
			String entityname, long focusID, boolean col, int parentRow, String parentId) {
        // Loads every id to show. SearchHelper.fillTreeEntryEntity places them under parentRow and
        // returns the target row. After refreshing the view, it can collapse everything from row
        // 0, collapses the rows just below parentRow, expands the target's ancestor chain from
        // TreeEntryEntityUtils.focus, and selects the target.
        QFilter qf2 = new QFilter("id", QCP.in, IDUtils.toLongs(allShowRowid));
        String selectFields = this.getSelectMemberFields();
		DynamicObjectCollection membercolls = QueryServiceHelper.query(entityname, selectFields, new QFilter[]{qf2});
		if (membercolls.size() == 0) {
			return;
		}
		List<String> properties = this.getPropertiesAndLeaf();
        int focusrow = SearchHelper.fillTreeEntryEntity(this.getModel(), membercolls, properties,
            String.valueOf(focusID),
				parentRow, parentId);
		TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREEENTRYENTITY);
		this.getView().updateView(TREEENTRYENTITY);
		int[] eids = TreeEntryEntityUtils.focus(this.getModel(), focusrow);
		if (col) { // 折叠所有
			treeEntry.collapse(0);
		}
		// Collapses the member count minus one rows, starting right under parentRow.
		this.collapseExpNode(parentRow + 1, membercolls.size() - 1, treeEntry);
		treeEntry.expandOne(eids);

		treeEntry.selectRows(focusrow);
	}

	protected List<String> getPropertiesAndLeaf() {
        // Copies proArr before adding isleaf, because the list from Arrays.asList cannot grow.
        List<String> list = this.getProperties();
        List<String> newList = new ArrayList<>(10);
        newList.addAll(list);
		newList.add("isleaf");
		return newList;
	}

	/**
	 * 收起从beginRow开始count行所有的行
	 * 
	 * @param beginRow
	 * @param rowCount
	 * @param entryGrid
	 */
	protected void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
		// For example, beginRow 4 and rowCount 3 collapse rows 4, 5 and 6. A count of 0 does
		// nothing.
		if (rowCount == 0) {
			return;
		}
		int[] allRowIndexs = new int[rowCount];
		for (int i = 0; i < rowCount; i++) {
			allRowIndexs[i] = beginRow + i;
		}
		entryGrid.collapseOne(allRowIndexs);
	}

	/**
	 * 新增维度后给申报模板添加隐藏维默认成员
	 * @param newDims
	 */
	private void updateApplyTempAfterAddDim(Map<Long, String> newDims){
		// For each apply template of the focused data set, adds the new dimensions' default
		// members as hidden-dimension configs. Hidden configs use keys hid plus a number from 1 to
		// 20. Numbers already in use are removed, and the free ones go to the new dimensions. It
		// throws when fewer are free than there are default members. For example, with hid1 and
		// hid3 used, 18 numbers remain.
		Long modelId = getModelId();
		Long busModelId = Long.parseLong(getCurrentNodeId());

		QFBuilder qb = new QFBuilder("model", QCP.equals, modelId);
		qb.add("dataset", QCP.equals, busModelId);
		DynamicObject[] tempObjs = BusinessDataServiceHelper.load("eb_applytemplate", "id,cachedata_tag", qb.toArrays());
		if (tempObjs.length > 0){
			Map<String,MemberInfo> defaultMemb = getDefaultMemb(modelId, newDims.values());

			for (DynamicObject object : tempObjs)
			{
				String dimConfigStr = object.getString("cachedata_tag");
				List<TempDimConfig> dimConfigs = SerializationUtils.fromJsonStringToList(dimConfigStr, TempDimConfig.class);
				int maxNum = 0;
				Set<Integer> nums = new HashSet<Integer>(20);
				for (int i=1;i<=20;i++){
					nums.add(i);
				}
				for (TempDimConfig config : dimConfigs){
					if (config.getPanel().equals(TempDimConfigType.HIDEDIM.getValue()))
					{
						String key = config.getKey();
						// The number is the key after its three-character prefix, as in hid7
						// giving 7.
						int num = Integer.parseInt(key.substring(3));
						nums.remove(num);
					}
				}
				// Only dimensions that resolved a default member count here, so dimensions without
				// one need no free slot.
				if(nums.size() < defaultMemb.size()){
					throw new KDBizException(ResManager.loadKDString("申报模板隐藏维不可超过20个。","DataSetListPlugin_73","epm-eb-formplugin",new Object[0]));
				}

				Iterator<Integer> numIterator = nums.iterator();
				for (Map.Entry<String, MemberInfo> entry : defaultMemb.entrySet()){
					maxNum = numIterator.next();
					String dimNum = entry.getKey();
					TempDimConfig tempDimConfig = new TempDimConfig();
					tempDimConfig.setDimensionNumber(dimNum);
                    String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimNum);
                    tempDimConfig.setSign(memberTreemodelByNumber);
					tempDimConfig.setName(entry.getValue().getName());
					tempDimConfig.setMemberId(entry.getValue().getId().toString());
					tempDimConfig.setFlag(entry.getValue().getDimName());
					tempDimConfig.setPanel(TempDimConfigType.HIDEDIM.getValue());
					tempDimConfig.setKey("hid"+maxNum);
					tempDimConfig.setDimensionId(entry.getValue().getDimId().toString());
					tempDimConfig.setMemberNumber(entry.getValue().getNumber());
					tempDimConfig.setVar(false);
					dimConfigs.add(tempDimConfig);
				}
				object.set("cachedata_tag", SerializationUtils.toJsonString(dimConfigs));
			}
			// All templates are saved in one call after each got its new configs.
			SaveServiceHelper.save(tempObjs);
		}
	}

	private Map<String,MemberInfo> getDefaultMemb(Long modelId, Collection<String> dimNums){

		// Maps each dimension number to that dimension's member with its none number, taken from
		// the model cache. Dimensions or members that are not found are left out, so the map can
		// be smaller than the input.
		Map<String,MemberInfo> result = new HashMap<String,MemberInfo>(dimNums.size());
		IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
		for(String dimNum : dimNums) {
			Dimension dimension = modelCacheHelper.getDimension(dimNum);
            if (dimension != null) {
                Member member = dimension.getMember(null, dimension.getNoneNumber());
                if (member != null) {
                    MemberInfo memberInfo = new MemberInfo(member.getName(), member.getNumber(), member.getId(), dimension.getName(), dimension.getId());
                    result.put(dimNum, memberInfo);
                }
            }
        }
		return result;
	}

    @Override
    public Map<String, Object> getMainSubParams(Object obj) {
        // Supplies the selected member number and the Account dimension id to a main/sub page.
        // getDimManagerInfo throws when no member row resolves.
        Map<String,Object> map = new HashMap<>(16);
        DimManagerInfo dimManager = getDimManagerInfo();
        if (dimManager != null) {
            if (dimManager.getMember() != null) {
                String mainNumber = dimManager.getMember().getNumber();
                if (StringUtils.isNotEmpty(mainNumber)) {
                    map.put("mainNumber", mainNumber);
                }
            }
            long dimensionId = dimManager.getDimensionId();
            if (dimensionId != 0) {
                map.put("dimensionId", dimensionId);
            }
        }
        return map;
    }

    /**
     * 缓存搜索到的目标行
     * @param searchedRow
     */
    protected void cacheSearchedRow(int searchedRow) {}
    /**
     * 新建数据后使用的体系,子类可重写该方法
     * @param modelId
     * @return
     */
    protected Long getModelIdAfterCreateNewData(Long modelId){
        return modelId;
    }

    /**
     * Subclass hook that can replace the loaded members. This implementation returns them
     * unchanged.
     */
    protected DynamicObject[] reGetMember(DynamicObject[] members,String menberentityid,String selectMemberFields) {
        return members;
    }
    /**
     * Subclass hook called when cutting, before the data set id is cached. It does nothing here.
     */
    protected void cacheAllSub(DimManagerInfo dimInfo) {}

    protected void setUserSelectIds() {}
}
