/*
 * Backs a dimension management page with a tree of dimensions on the left and a tree-entry grid of
 * members on the right, as an abstract form plugin that subclasses finish. The shared state is a
 * DimManagerInfo holding the selected model, dimension, view and member. Each event handler
 * reloads it from the page cache, changes it and writes it back with cacheDimManagerInfo, so a
 * handler that skips the write loses its changes on the next request. Toolbar clicks, button
 * clicks, confirm answers and closed popups are all turned into action keys, and getAction maps
 * each key to an IAction object. The member grid is filled by initMemberTree. For dimensions that
 * isVirtual reports as lazy, child rows are added only when a row is expanded, through
 * queryTreeNodeChildren. Subclasses supply the hidden dimensions, the query fields, the shown
 * columns, the search and the view-tree handling.
 */
package kd.epm.eb.formplugin.dimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.DimensionView.ViewMemberUpgradeService;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.RangeServiceHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimMembActionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimOperationEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimShowPropertyEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewGroupTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.cube.dimension.entitys.DimensionInfo;
import kd.epm.eb.cube.dimension.entitys.ModelInfo;
import kd.epm.eb.formplugin.dimension.action.BailOrgAction;
import kd.epm.eb.formplugin.dimension.action.BudgetPeriodAddNewAction;
import kd.epm.eb.formplugin.dimension.action.BudgetPeriodModifyStartDateAction;
import kd.epm.eb.formplugin.dimension.action.CurrencyImportAction;
import kd.epm.eb.formplugin.dimension.action.DimAddNewAction;
import kd.epm.eb.formplugin.dimension.action.DimDeleteAction;
import kd.epm.eb.formplugin.dimension.action.DimEditAction;
import kd.epm.eb.formplugin.dimension.action.IAction;
import kd.epm.eb.formplugin.dimension.action.MemberAddNewAction;
import kd.epm.eb.formplugin.dimension.action.MemberAddPeriodAction;
import kd.epm.eb.formplugin.dimension.action.MemberAdjustAction;
import kd.epm.eb.formplugin.dimension.action.MemberCustomPropertyAction;
import kd.epm.eb.formplugin.dimension.action.MemberCutAction;
import kd.epm.eb.formplugin.dimension.action.MemberDeleteAction;
import kd.epm.eb.formplugin.dimension.action.MemberDownAction;
import kd.epm.eb.formplugin.dimension.action.MemberEditAction;
import kd.epm.eb.formplugin.dimension.action.MemberExportAction;
import kd.epm.eb.formplugin.dimension.action.MemberFileImportAction;
import kd.epm.eb.formplugin.dimension.action.MemberImportAction;
import kd.epm.eb.formplugin.dimension.action.MemberNameUpAction;
import kd.epm.eb.formplugin.dimension.action.MemberPasteAction;
import kd.epm.eb.formplugin.dimension.action.MemberRelationAction;
import kd.epm.eb.formplugin.dimension.action.MemberSyncAction;
import kd.epm.eb.formplugin.dimension.action.MemberSysImportAction;
import kd.epm.eb.formplugin.dimension.action.MemberUpAction;
import kd.epm.eb.formplugin.dimension.action.ViewCopyAction;
import kd.epm.eb.formplugin.dimension.action.ViewDeleteAction;
import kd.epm.eb.formplugin.dimension.action.ViewEditAction;
import kd.epm.eb.formplugin.dimension.action.ViewGroupAddNewAction;
import kd.epm.eb.formplugin.dimension.action.ViewGroupDeleteAction;
import kd.epm.eb.formplugin.dimension.action.ViewGroupEditAction;
import kd.epm.eb.formplugin.dimension.action.ViewMemberCutAction;
import kd.epm.eb.formplugin.dimension.action.ViewMemberEditAction;
import kd.epm.eb.formplugin.dimension.action.ViewMemberPasteAction;
import kd.epm.eb.model.utils.ModelUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract: subclasses must give getHideDims, getSelectFields, getProperties and doSearch. The
 * listener interfaces are wired to the dimension tree and member grid in initialize and
 * registerListener.
 */
public abstract class BaseDimensionManager
        extends AbstractDimFormPlugin
        implements TreeNodeClickListener, TreeNodeQueryListener, BeforeF7SelectListener, HyperLinkClickListener, SearchEnterListener , EntryGridBindDataListener{

    protected static final String TREE_DIM = "dimtree";     //维度树视图
    public static final String TREE_VIEW = "viewtree";    //视图树
    protected static final String TREE_ENTRY_ENTITY = "treeentryentity"; //分录
    /**
     * Depth limit passed to TreeNode.getTreeNode when a dimension node is looked up by id;
     * refreshDimTree searches only half of it, 20 / 2 = 10 levels.
     */
    public static final int MAX_LEVEL = 20;

    /**
     * Control keys compared with the clicked key in itemClick and click; most of the member keys
     * below also serve as action keys in getAction.
     */
    protected static final String BTN_REFRESH = "btn_refresh";
    protected static final String BTN_CLOSE = "btn_close";
    protected static final String BTN_ADDDIM = "btn_adddim";
    protected static final String BTN_EDITDIM = "btn_editdim";
    protected static final String BTN_DELDIM = "btn_deldim";
    private static final String BTN_DISABLE = "btn_disable";
    private static final String BTN_ENABLE = "btn_enable";

    /**
     * Handled in itemClick by opening a Yes/No confirm whose callback id is "invUpgrade", which
     * confirmCallBack then runs.
     */
    public static final String BTN_INV_UPGRADE = "btn_inv_upgrade";
    protected static final String BTN_ADDVIEW = "btn_addview";
    protected static final String BTN_EDITVIEW = "btn_editview";
    protected static final String BTN_DELVIEW = "btn_delview";
    protected static final String BTN_COPYVIEW = "btn_copyview";

    public static final String BTN_ADDMEMBER = "btn_addmember";
    public static final String BTN_DELMEMBER = "btn_delmember";
    public static final String BTN_EDITMEMBER = "btn_editmember";     //维度成员编辑
    public static final String BTN_EDITVIEWMEMBER = "btn_editviewmember";          //维度视图成员编辑
    public static final String BTN_UPMEMBER = "btn_upmove";
    public static final String BTN_DOWNMEMBER = "btn_downmove";
    public static final String BTN_CUT = "btn_cut";
    public static final String BTN_PASTE = "btn_paste";

    public static final String BTN_BATCHMODDIFY = "btn_batchmodify";        //批量修改
    public static final String BTN_CUSTOMPROPERTY = "btn_customproperty";   //维度自定义属性
    public static final String BTN_DIMMEMRELAT = "btn_dimmemrelat";         //维度成员关系


    /**
     * Built in getAction as MemberAddPeriodAction with the ADDCHILD permission key.
     */
    public static final String BTN_ADDPERIOD = "btn_addperiod";

    //成员工具栏
    public static final String BTN_SYSIMPORT = "btn_sysimport";
    public static final String BTN_MEMBERIMPORT = "btn_memberimport";
    public static final String BTN_FILEIMPORT = "btn_fileimport";
    public static final String BTN_FILEEXPORT = "btn_fileexport";
    public static final String BTN_BAIL_ORG = "btn_bailorg";
    public static final String BTN_ADJUSTORG = "btn_adjustorg";  //调整组织单元
    public static final String BTN_ADMINORG = "btn_adminorg";    //同步名称行政组织
    public static final String BTN_BUSORG = "btn_busorg";        //同步名称业务单元
    public static final String BTN_COSTORG = "btn_costorg";      //同步名称成本中心

    /**
     * Dispatched through executeAction to MemberSyncAction.
     */
    public static final String BTN_MEMBER_SYNC = "btn_sync";

    /**
     * Dispatched to BudgetPeriodModifyStartDateAction; getAction sets no permission key for it.
     */
    public static final String BTN_MOD_STARTDATE = "btn_modifystartdate";


    //页面确认弹出框标识
    public static final String DELVIEW = "delView";
    /**
     * Confirm callback ids double as action keys: confirmCallBack passes the id straight to
     * executeAction, and getAction lists each id next to the button key that asked for
     * confirmation.
     */
    public static final String CONFIRM_DELDIM = "delDimConfirmBack";
    public static final String CONFIRM_DELVIEW = "delViewConfirmBack";
    public static final String CONFIRM_DELMEMBER = "delMemberConfirmBack";
    public static final String CONFIRM_DELVIEWGROUP = "delViewGroupConfirmBack";
    public static final String CONFIRM_PASTEMEMBER = "pasteMemberConfirmBack";
    public static final String CONFIRM_SORT_MEMBER = "sortMemberConfirmBack";     //成员排序
    public static final String CONFIRM_UP_NAME_ADMIN = "updateNameByAdminConfirmBack";     //同步名称，行政组织
    public static final String CONFIRM_UP_NAME_BUS = "updateNameByBusConfirmBack";     //同步名称，业务单元
    public static final String CONFIRM_UP_NAME_COST = "updateNameByCostConfirmBack";     //同步名称，成本中心

    //弹出页面回调事件标识
    public static final String CLOSE_ADDDIM = "addDimCloseBack";    //新增维度弹出窗口关闭回调
    /**
     * Closed-callback ids matched in closedCallBack; a non-null return value means the popup
     * saved, which triggers a tree rebuild.
     */
    public static final String CLOSE_EDITDIM = "editDimCloseBack";
    public static final String CLOSE_ADDVIEW = "addViewCloseBack";//新增维度视图弹出窗口关闭回调
    public static final String CLOSE_EDITVIEW = "editViewCloseBack";
    public static final String CLOSE_REFESHMEMBER = "refreshMemberCloseBack";         //刷新维度成员
    /**
     * Its value equals the literal "currencyImport" that closedCallBack matches, and getAction
     * maps the same key to CurrencyImportAction.
     */
    public static final String CLOSE_CURRENCYIMPORY = "currencyImport";

    //页面缓存key
    protected static final String CACHE_SEARCHRESULT = "searchResult";
    /**
     * Search cache keys; clearSearchCache removes both, and clearCache calls it after every member
     * refresh.
     */
    protected static final String CACHE_CURRENTFOCUS = "currentFocus";
    /**
     * Cut ids are kept here until a paste uses them; clearCutCache drops both cut keys on any tree
     * node click and on refresh.
     */
    public static final String CACHE_CUTMEMBERIDS = "cutMemberIds";      //缓存被剪切的维度成员
    public static final String CACHE_CUT_VIEW_MEMBERIDS = "cutViewMemberIds";      //缓存被切的ViewMember

    /**
     * Holds the Base64-serialized root node built by initDimensionTree, covering every listed
     * dimension node.
     */
    protected static final String CACHE_DIMTREE = "dimTreeCache";



    //维度信息
    protected DimManagerInfo dimInfo = null;
    /**
     * Page-cache key for the Base64-serialized DimManagerInfo. The dimInfo field above starts null
     * on each plugin instance, so getDimManagerInfo falls back to this cached copy.
     */
    public static final String DIM_INFO = "dimInfo";
    /**
     * Property key of the currency F7; beforeF7Select filters it and closedCallBack clears it
     * after the import.
     */
    public static final String BD_CURRENCY = "bdcurrency";
    public static final String LABEL_MEMBERNAME="membername";        //当前成员名称

    /**
     * Resolves state in three steps: the in-memory field if already set, else the copy
     * deserialized from the page cache, else a fresh empty DimManagerInfo. The result is not
     * stored in the field here, so callers assign it themselves before changing it.
     */
    @Override
    protected DimManagerInfo getDimManagerInfo() {
        if (dimInfo != null) {
            return dimInfo;
        }
        String _dimInfoStr = getPageCache().get(DIM_INFO);
        if (_dimInfoStr != null) {
            return (DimManagerInfo) SerializationUtils.deSerializeFromBase64(_dimInfoStr);
        }
        return new DimManagerInfo();
    }

    /**
     * Must follow any change to dimInfo, because only the serialized copy survives to the next
     * request. Expects the dimInfo field to be set.
     */
    protected void cacheDimManagerInfo() {
        // New-EB forms also record the model's default eb_dataset record id, so the cached state
        // carries a dataset.
        if (isNewEbForm()) {
            DynamicObject datasetObj = NewEbAppUtil.getDefaultObj("eb_dataset", getModelId());
            Long datasetId = datasetObj.getLong("id");
            dimInfo.setDataset(datasetId);
        }
        getPageCache().put(DIM_INFO, SerializationUtils.serializeToBase64(dimInfo));
    }

    //分录选择的成员id
    protected void setMemberId() {
        // Reloads state first; a member is recorded only when a row resolves to a non-zero id.
        dimInfo = this.getDimManagerInfo();
        if (dimInfo != null) {
            Long selectMemberId = this.getSelectMemberId();
            if (selectMemberId != null && selectMemberId.longValue() != 0) {
                dimInfo.setMember(selectMemberId);
                if (dimInfo.getMember() != null) {
                    // Stores the row index as seq so forceMember can later reselect the same row
                    // quickly.
                    dimInfo.getMember().setSeq(this.getSelectIndex());
                }
            }
        }
    }

    /**
     * With no selection, selects grid row 0 when the grid has rows and then reads index 0. Returns
     * the id of the first selected row, or 0L when the model has no entity at that index. Example:
     * selection [3, 5] gives the id of row 3.
     */
    protected Long getSelectMemberId() {
        int[] selectRows = this.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            TreeEntryGrid treeEntry = (TreeEntryGrid) getControl(TREE_ENTRY_ENTITY);
            DynamicObject[] entities = treeEntry.getEntryData()
                    .getDataEntitys();
            if (entities != null && entities.length > 0) {
                treeEntry.selectRows(0);
            }

            selectRows = new int[] { 0 };
        }
        DynamicObject object = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY,
                selectRows[0]);
        if (object != null) {
            return object.getLong("id");
        }

        return 0L;
    }

    /**
     * May return null or an empty array when nothing is selected.
     */
    protected int[] getSelectRows() {
        TreeEntryGrid treeEntry = (TreeEntryGrid) getControl(TREE_ENTRY_ENTITY);
        int[] selectRows = treeEntry.getSelectRows();
        return selectRows;
    }

    /**
     * First selected row index, or 0 when nothing is selected, matching the fallback used by
     * getSelectMemberId.
     */
    protected int getSelectIndex() {
        int[] selectRows = this.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            return selectRows[0];
        }
        return 0;
    }

    /**
     * Attaches this plugin to node clicks on the dimension tree and to cell clicks, hyperlinks and
     * data binding on the member grid; hyperLinkClick and entryGridBindData depend on this.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeView dimTree = (TreeView) this.getControl(TREE_DIM);
        dimTree.addTreeNodeClickListener(this);

        TreeEntryGrid memberTree = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);
        memberTree.addCellClickListener(this);
        memberTree.addHyperClickListener(this);
        memberTree.addDataBindListener(this);
    }

    /**
     * Runs each time grid rows are bound. It sets each row's "treeiserpcontrol" flag to "1" when
     * ERP mapping controls the member's number and to "0" otherwise.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        if(e == null || e.getRows() == null || e.getRows().isEmpty()){
            return;
        }
        // 标记受ERP映射控制的成员行
        Set<String> numbers=new HashSet<>(e.getRows().size());
        // Only numbers of the rows being bound are sent, so the lookup grows with the visible
        // batch and not the whole dimension.
        e.getRows().forEach(f->numbers.add(f.getDataEntity().getString("number")));
        Long dimensionId = getDimManagerInfo().getDimensionId();
        Long viewId = getDimManagerInfo().getViewId();
        String entitynumber = getDimManagerInfo().getDimension().getMembermodel();
        // The mapping entity key is the member model plus "_" plus the dimension number, e.g.
        // member model "M" and dimension "Entity" give "M_Entity".
        entitynumber = entitynumber+"_"+ getDimManagerInfo().getDimension().getNumber();

        Set<String> controlledNumbers = ErpMappingRelationService.getInstance().getControlledNumbers(entitynumber, getDimManagerInfo().getModelId(), numbers);
        for (RowDataEntity row : e.getRows()) {
            // Rows whose entity lacks the property are left untouched; a null controlled set marks
            // every such row "0".
            if(row.getDataEntity().containsProperty("treeiserpcontrol")) {
                if(controlledNumbers!=null&&controlledNumbers.contains(row.getDataEntity().getString("number"))){
                    row.getDataEntity().set("treeiserpcontrol", "1");
                }else{
                    row.getDataEntity().set("treeiserpcontrol", "0");
                }
            }
        }
        // Asks the grid to reload the rows so the flag values just written are rendered.
        e.setReloadRows(true);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks from both toolbars route to itemClick; the plain click listeners below route
        // to click.
        this.addItemClickListeners("toolbarap", "operationtoor");

        this.addClickListeners(BTN_ADDDIM, BTN_EDITDIM, BTN_DELDIM);
        this.addClickListeners(BTN_ADDMEMBER, BTN_DELMEMBER, BTN_UPMEMBER, BTN_DOWNMEMBER);
        this.addClickListeners(BTN_SYSIMPORT, BTN_FILEIMPORT, BTN_FILEEXPORT);
        this.addClickListeners(BTN_DISABLE, BTN_ENABLE);

        BasedataEdit model = (BasedataEdit) this.getView().getControl("model");
        // Lets beforeF7Select narrow the model picker before it opens.
        model.addBeforeF7SelectListener(this);

        TreeView dimTree = (TreeView) this.getControl(TREE_DIM);
        // Lazy child loading on the dimension tree calls back into queryTreeNodeChildren.
        dimTree.addTreeNodeQueryListener(this);
    }



    /**
     * Picks the model id in this order: the "model" custom parameter, the "KEY_MODEL_ID"
     * parameter, the user's last saved choice, then the default model for this entity and
     * application. If all are empty it shows a tip and stops, and no tree is built.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        if(IDUtils.isNull(modelId)) {
            modelId =IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        }

        if (IDUtils.isNull(modelId)) {
            modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        }
        if (IDUtils.isNull(modelId)) {
            String entityId = this.getView().getEntityId();
            // New-EB forms always use the BG application; other forms ask ModelUtil for the
            // application of the view.
            ApplicationTypeEnum application = isNewEbForm() ? ApplicationTypeEnum.BG : ModelUtil.queryApp(this.getView());
            modelId = ModelUtil.getDefaultModel(entityId, application);
        }
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("不存在任何体系，请新增体系。",
                    "EbDimensionManagerList_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // Subclass hook may replace the resolved id; the base version returns it unchanged.
        modelId = getModelIdAfterCreateNewData(modelId);
        this.getModel().setValue("model", modelId);
        dimInfo = getDimManagerInfo();
        dimInfo.setModel(modelId);

        // Caches the model before building the tree, so the later reads in initDimensionTree see
        // it.
        this.cacheDimManagerInfo();
        //初始化树
        this.initDimensionTree(EnumTime.A);

        // Batch modify is always hidden here; member relation is hidden as well on new-EB forms.
        this.getView().setVisible(Boolean.FALSE, new String[] { BTN_BATCHMODDIFY });
        if (isNewEbForm()) {
            this.getView().setVisible(Boolean.FALSE, new String[] { BTN_DIMMEMRELAT });
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyKey = e.getProperty().getName();
        if ("model".equals(propertyKey)) {
            propertyChanged_model(e);
        }
    }

    /**
     * Reselecting the same model returns early, before the tree is rebuilt. Clearing the field
     * puts the previous id back, or 0 when no model was held.
     */
    protected void propertyChanged_model(PropertyChangedArgs e) {
        DynamicObject newModel = ((DynamicObject) e.getChangeSet()[0].getNewValue());
        dimInfo = this.getDimManagerInfo();
        ModelInfo modelInfo = dimInfo.getModel();
        long lastSelectModel = 0L;
        if (modelInfo != null) {
            lastSelectModel = modelInfo.getId();
        }
        // Drops the cached "isModelAdmin" value on every change, including a change that is then
        // ignored.
        this.getPageCache().remove("isModelAdmin");
        if (newModel != null) {
            long modelId = newModel.getLong("id");
            if (modelId == lastSelectModel) {
                return;
            }
            UserSelectUtils.saveUserSelectModelId(this.getView(), modelId);
            dimInfo.setModel(modelId);
            // A new model resets the view to 0, because a view id belongs to a single model.
            dimInfo.setView(0L);

            TreeView tree = (TreeView) this.getView().getControl("dimtree");
            tree.deleteAllNodes();

            this.initDimensionTree(EnumTime.A);

            // Order matters: the dimension tree is rebuilt first, so refreshList reads the
            // dimension chosen for the new model.
            this.refreshList();
        } else {
            this.getModel().setValue("model", lastSelectModel);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the model and currency pickers are customised; any other F7 opens unchanged.
        String key = evt.getProperty().getName();
        if ("model".equals(key)) {
            this.beforeF7Select_Model(evt);
        } else if (BD_CURRENCY.equals(key)) {
            this.beforeF7Select_Currency(evt);
        }
    }

    //体系F7
    protected void beforeF7Select_Model(BeforeF7SelectEvent evt) {
        // Adds the ModelUtil model filter to whatever filters the control already carries, or to a
        // new list when it has none, and sets the combined list as the list filter.
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();

        List<QFilter> qFilterList = ((BasedataEdit)this.getControl("model")).getQFilters();
        if(qFilterList==null){
            qFilterList = new ArrayList<QFilter>();
        }
        qFilterList.addAll(ModelUtil.getModelFilter(getView()));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));

        // NewF7Utils then handles preselecting rows in the picker.
        NewF7Utils.dealSelectRows(showParameter,evt);
    }

    //币别F7
    protected void beforeF7Select_Currency(BeforeF7SelectEvent evt) {
        // Lists only currencies with status "C". The close callback ensures the picked rows come
        // back through closedCallBack as "currencyImport".
        QFilter qf = new QFilter("status", "=", "C");	//数据状态可用
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        param.getListFilterParameter().setFilter(qf);
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_CURRENCYIMPORY);
        evt.getFormShowParameter().setCloseCallBack(closeCallBack);
    }

    /**
     * Close returns before any state work. Every other key first refreshes the selected member,
     * then stops if no model is chosen or memberPermCheck denies the key, and dispatches only
     * after that.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemClickKey = evt.getItemKey();
        if (BTN_CLOSE.equals(itemClickKey)) {
            return;
        }
        // The returned id is discarded; the call shows an error notification when the model field
        // is empty.
        this.getModelId();
        this.setMemberId();

        if (this.checkModel()) {
            return;
        }

		if (!memberPermCheck(itemClickKey, getDimManagerInfo())) {
            return;
        }
        switch(itemClickKey){
            case BTN_REFRESH:
                this.refreshList();
                // Refresh reloads the grid first and then evicts the model caches, so later cached
                // reads rebuild from stored data.
                this.clearModelCache();
                break;
            case BTN_ADDMEMBER:
            case BTN_SYSIMPORT:
            case BTN_MEMBERIMPORT:
            case BTN_FILEIMPORT:
            case BTN_FILEEXPORT:
            case BTN_CUSTOMPROPERTY:
            case BTN_DIMMEMRELAT:
            case BTN_ADDPERIOD:
            case BTN_DELDIM:
            case BTN_DELMEMBER:
            case BTN_DOWNMEMBER:
            case BTN_UPMEMBER:
            case BTN_CUT:
            case BTN_PASTE:
            case BTN_BAIL_ORG:
            case BTN_ADJUSTORG:
            case BTN_ADMINORG:
            case BTN_BUSORG:
            case BTN_COSTORG:
            case BTN_MEMBER_SYNC:
            case BTN_MOD_STARTDATE:
                this.executeAction(itemClickKey);
                break;
            // Disable and enable open a multi-select member F7 instead of an action. Dimensions
            // without views pass view id 0, and the callback id is the item key, so closedCallBack
            // refreshes the members afterwards.
            case BTN_DISABLE://禁用
            case BTN_ENABLE://启用
                Long modelId = getModelId();
                String dimNumber = dimInfo.getDimension().getNumber();
                Long viewId =0L;
                if(!View.NoViewDimNums.contains(dimNumber)){
                    viewId  = dimInfo.getViewId();
                }
                MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId,NewF7Utils.getDimension(modelId,dimNumber),ListSelectedRow.class.getName());
                // Roots cannot be picked and disabled members are listed. Only manager permission
                // is checked, not ordinary member permission.
                f7Param.setCanSelectRoot(false);
                if(BTN_DISABLE.equals(itemClickKey)){
                    f7Param.setForDisable(true);
                }else{
                    f7Param.setForEnable(true);
                }
                f7Param.setShowDisable(true);
                f7Param.setShowDisableVisible(false);
                f7Param.setVerifyManagerPermission(true);// 验证管理权限
                f7Param.setVerifyPermission(false);

                f7Param.setViewId(viewId);
                NewF7Utils.openF7(this.getView(),f7Param,  new CloseCallBack(this,itemClickKey));
                break;
            case BTN_INV_UPGRADE:
                String dimNumber1 = dimInfo.getDimension().getNumber();
                // Dimensions without views have no view members, so the upgrade is not offered for
                // them.
                if (View.NoViewDimNums.contains(dimNumber1)) {
                    return;
                }
                this.getView().showConfirm(
                        ResManager.loadKDString("当前维度所有视图“._inv”成员升级为虚拟成员，升级后“._inv”成员在维度列表不可见，确定要升级吗？","BaseDimensionManager_4", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("invUpgrade", this));
            default:
                break;
        }

        // Persists the member id set by setMemberId; early returns above skip this write.
        this.cacheDimManagerInfo();
    }

    /**
     * Dimension add and edit run with the extra flag set to true. View and delete buttons first
     * store the GROUP type index under "groupType" for the actions to read.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (this.checkModel()) {
            return;
        }
        String clickKey = ((Control)evt.getSource()).getKey();
        switch(clickKey){
            case BTN_ADDDIM:
            case BTN_EDITDIM:
                this.executeAction(clickKey, true);
                break;
            case BTN_ADDVIEW:
            case BTN_EDITVIEW:
            case BTN_COPYVIEW:
            case BTN_DELVIEW:
            case BTN_DELDIM:
                this.getPageCache().put("groupType", ViewGroupTypeEnum.GROUP.getIndex());
                this.executeAction(clickKey);
                break;
        }
        this.cacheDimManagerInfo();
    }

    /**
     * Any answer other than Yes is ignored. Callback ids equal action keys, so most confirms
     * replay the action with the flag true.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes != evt.getResult()) {
            return;
        }
        dimInfo = getDimManagerInfo();
        switch(evt.getCallBackId()){
            case CONFIRM_DELDIM:
            case CONFIRM_DELMEMBER:
            case CONFIRM_PASTEMEMBER:
            case CONFIRM_UP_NAME_ADMIN:
            case CONFIRM_UP_NAME_BUS:
            case CONFIRM_UP_NAME_COST:
            case CONFIRM_DELVIEWGROUP:
            case CONFIRM_DELVIEW:
                this.executeAction(evt.getCallBackId(), true);
                break;
            case "invUpgrade":
                Boolean isSuccess = false;
                try {
                    // Any exception is logged and shown as a failure notice; isSuccess then stays
                    // false and no operation log is written.
                    isSuccess = ViewMemberUpgradeService.invMemberUpgradeByPage(getModelId(), dimInfo.getDimension().getId(),getView());
                } catch (Exception e) {
                    log.error("Upgrade error:", e);
                    this.getView().showErrorNotification(ResManager.loadKDString("升级失败，请联系管理员。", "VariableManagerList_18", "epm-eb-formplugin", new Object[0]));
                }

                if (isSuccess) {
                    this.writeLog("invUpgrade", new MultiLangEnumBridge("虚拟成员升级", "BaseDimensionManager_2", "epm-eb-formplugin"),new MultiLangEnumBridge("升级成功", "BaseDimensionManager_3", "epm-eb-formplugin"));
                }
                break;
        }
    }

    /**
     * Refreshes the view after popups close. Dimensions without views and EB models reload the
     * member grid directly; the rest reload through refreshListOrViewMember with the node key and
     * tag kept in the page cache.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        switch(actionId){
            //刷新维度成员
            case CLOSE_REFESHMEMBER:
                if (View.NoViewDimNums.contains(getDimManagerInfo().getDimension().getNumber()) || isEB()) {
                    this.refreshMember();
                } else {
                    String tag = getPageCache().get("tag");
                    String currentNodeKey = getPageCache().get("currentNodeKey");
                    this.refreshListOrViewMember(currentNodeKey, tag);
                }
                break;
            //新增维度弹出窗口回调
            case CLOSE_ADDDIM:
                if (returnData != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("新增成功。", "DimensionManagerList_69", "epm-eb-formplugin", new Object[0]), 1000);
                    // EnumTime.B focuses the last dimension node; the search cache is cleared
                    // because its results belonged to the previous tree.
                    this.initDimensionTree(EnumTime.B);
                    this.refreshMember();
                    this.clearSearchCache();
                }
                break;
            case CLOSE_EDITDIM:
                if (returnData != null) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DimensionManagerList_70", "epm-eb-formplugin", new Object[0]), 1000);
                    // EnumTime.C keeps focus on the current dimension rather than moving it.
                    this.initDimensionTree(EnumTime.C);
                    this.refreshMember();
                }
                break;
            case "currencyImport":
                // Imports the picked currencies, clears the picker field, and then falls through
                // into the disable/enable case, which refreshes the members.
                executeAction(actionId, true, evt.getReturnData());
                this.getModel().setValue("bdcurrency", (Object)null);
            case "btn_disable":
            case "btn_enable":
                // This branch tests the model's isEb flag, while CLOSE_REFESHMEMBER above calls
                // isEB().
                if (View.NoViewDimNums.contains(getDimManagerInfo().getDimension().getNumber()) || getDimManagerInfo().getModel().isEb()) {
                    this.refreshMember();
                } else {
                    String tag = getPageCache().get("tag");
                    String currentNodeKey = getPageCache().get("currentNodeKey");
                    this.refreshListOrViewMember(currentNodeKey, tag);
                }
                break;
        }
    }

    /**
     * True only when the form runs under the EB application and the model is not a new-EB model;
     * both must hold.
     */
    protected boolean isEB() {
        return ApplicationTypeEnum.EB.getAppnum().equals(this.getAppNum())&& !NewEbAppUtil.isNewEbModel(getModelId());
    }

    /**
     * Application id taken from the form's show parameter; isEB compares it with the EB app
     * number.
     */
    protected String getAppNum() {
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * Empty here; subclasses that show a view tree override it to reload the view members.
     * switchview is the extra flag for that reload.
     */
    public void refreshListOrViewMember(String id, String tag, boolean switchview) {

    }

    /**
     * Final two-argument form that always passes switchview=false, so subclasses can only override
     * the three-argument version.
     */
    public final void refreshListOrViewMember(String id, String tag) {
        this.refreshListOrViewMember(id, tag, false);
    }

    /**
     * Hyperlinks in the member grid open the member editor. Missing EDIT permission for this
     * dimension, member and view throws KDBizException, which aborts the request before the action
     * runs.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        dimInfo = this.getDimManagerInfo();
        this.setMemberId();
        if (!this.checkDimPermission("EDIT", this.dimInfo.getDimension().getNumber(), this.dimInfo.getMember().getNumber(), dimInfo.getViewId())) {
            throw new KDBizException(ResManager.loadKDString("您没有修改该维度成员的功能权限。", "DimensionManagerList_1", "epm-eb-formplugin", new Object[0]));
        }

        this.executeAction(BTN_EDITMEMBER);
        this.cacheDimManagerInfo();
    }

    /**
     * Returns true to block the caller, after showing a tip, when there is no model object or its
     * id is null.
     */
    protected boolean checkModel() {
        dimInfo = this.getDimManagerInfo();
        if (dimInfo.getModel() == null || IDUtils.isNull(dimInfo.getModelId())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系","EbDimensionManagerList_1", "epm-eb-formplugin",new Object[0]));
            return true;
        }
        return false;
    }

	/**
     * 虚拟成员默认有权限的基表成员id集合
     */
    protected Set<Long> getBaseViewHasPermMemberIds(DimManagerInfo dimInfo, boolean isVirtual) {
        // Starts from the member ids DimMembPermUtil grants this user as manager, using an empty
        // ordered set when that is null.
        long modelId = dimInfo.getModel().getId();
        DimensionInfo dimension = dimInfo.getDimension();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        Set<Long> hasPermMemberIds = DimMembPermUtil.getDimManagerHasPermMembIds(modelId, getUserId(),
                dimension.getNumber(), dimInfo.getViewId(), isVirtual);
        if (hasPermMemberIds == null) {
            hasPermMemberIds = Sets.newLinkedHashSet();
        }

        Member rootMember;
        // Dimensions without views and EB forms look up the root with no view; the others look it
        // up within the selected view.
        if(View.NoViewDimNums.contains(dimension.getNumber()) || isEB()){
            rootMember = modelCache.getRootMember(dimension.getNumber(), null);
        }else{
            rootMember = modelCache.getRootMember(dimension.getNumber(), dimInfo.getViewId());
        }
        if (rootMember != null) {
            // Adds the root member id whenever the cache finds one, whatever the permission
            // result.
            hasPermMemberIds.add(rootMember.getId());
        }
        return hasPermMemberIds;
    }

    /**
     * Compares dimension numbers only, so it expects dimInfo to have a dimension set.
     */
    public boolean isBudgetPeriod(@NotNull DimManagerInfo dimInfo){
        return  SysDimensionEnum.BudgetPeriod.getNumber().equals(dimInfo.getDimension().getNumber());
    }

    public boolean isChangeType(@NotNull DimManagerInfo dimInfo) {
        return "ChangeType".equals(dimInfo.getDimension().getNumber());
    }
    protected boolean isEntity(@NotNull DimManagerInfo dimInfo) {
        return "Entity".equals(dimInfo.getDimension().getNumber());
    }
    /**
     * Maps an action key to a new action bound to this view, model and page cache; unknown keys
     * return null. Member actions get a permission key (ADDCHILD, EDIT or DELETE), while
     * dimension, view, import and sync actions get none.
     */
    @Override
    protected IAction getAction(String actionKey, DimManagerInfo dimInfo) {
        IAction action = null;
        switch(actionKey){
            case BTN_ADDMEMBER:
                action = this.getMemberAddNewAction(dimInfo);
                action.setPermKey(DimMembActionEnum.ADDCHILD.getKey());
                break;
            case BTN_EDITMEMBER:
                action = this.getMemberEditAction(dimInfo);
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            case BTN_EDITVIEWMEMBER:
                action = this.getViewMemberEditAction(dimInfo);
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            case BTN_DELDIM:
            case CONFIRM_DELDIM:
                action = new DimDeleteAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case BTN_DELMEMBER:
            case CONFIRM_DELMEMBER:
                action = new MemberDeleteAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                action.setPermKey(DimMembActionEnum.DELETE.getKey());
                break;
            case BTN_DOWNMEMBER:
                action = new MemberDownAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            case BTN_UPMEMBER:
                action = new MemberUpAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            case BTN_CUT:
                // A selected view makes cut and paste work on view members; with no view they work
                // on the base members.
                if (IDUtils.isNotNull(dimInfo.getViewId())) {
                    action = new ViewMemberCutAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                } else {
                    action = new MemberCutAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                }
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            case BTN_PASTE:
            case CONFIRM_PASTEMEMBER:
                if (IDUtils.isNotNull(dimInfo.getViewId())) {
                    action = new ViewMemberPasteAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                } else {
                    action = new MemberPasteAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                }
                action.setPermKey(DimMembActionEnum.EDIT.getKey());
                break;
            case BTN_ADDDIM:
                action = new DimAddNewAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case BTN_EDITDIM:
                action = new DimEditAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case BTN_MEMBERIMPORT:
                action = new MemberImportAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case BTN_SYSIMPORT:
                action = new MemberSysImportAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case BTN_FILEIMPORT:
                action = new MemberFileImportAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case BTN_FILEEXPORT:
                action = new MemberExportAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case BTN_CUSTOMPROPERTY:
                action = new MemberCustomPropertyAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case BTN_DIMMEMRELAT: {
                String relationFormId = "epm_dimensionrelationlist";
                // Opening the relation list needs the given permission item on that form. A result
                // of 0 is refused unless the user has root permission on the model, and the thrown
                // message names the form.
                int permissionResult = this.checkItemPermission(getUserId(),getModelId(),getBizAppId(),relationFormId,"47150e89000000ac");
                if(permissionResult == 0 && !ModelServiceHelper.isUserHasRootPermByModel(getUserId(),getModelId())){
                    MainEntityType met = EntityMetadataCache.getDataEntityType(relationFormId);
                    String permItemDesc = ResManager.loadKDString("查询", "EBPermission_6", "epm-eb-common", new Object[0]);
                    throw new KDBizException(ResManager.loadResFormat("暂无“%1”的“%2”操作权限。", "EBPermission_1", "epm-eb-common", new Object[]{met.getDisplayName(), permItemDesc}));
                }
                action = new MemberRelationAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
                break;
            }

            case BTN_ADDPERIOD:
                action = new MemberAddPeriodAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                action.setPermKey(DimMembActionEnum.ADDCHILD.getKey());
                break;
            case CLOSE_CURRENCYIMPORY:
                action = new CurrencyImportAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case BTN_ADDVIEW:
                action = new ViewGroupAddNewAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case BTN_EDITVIEW: {
                String tag = this.getView().getPageCache().get("tag");
                // A missing, "group" or "dir" tag edits a view group; any other tag edits the view
                // itself.
                if (StringUtils.isEmpty(tag) || "group".equals(tag) || "dir".equals(tag)) {
                    action = new ViewGroupEditAction(this.getView(), this, this.getModel(), this.getPageCache(),
                            dimInfo);
                } else {
                    action = new ViewEditAction(this.getView(), this, this.getModel(), this.getPageCache(),
                            dimInfo);
                }
                break;
            }
            case BTN_COPYVIEW:
                action = new ViewCopyAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case BTN_DELVIEW:
            case CONFIRM_DELVIEWGROUP:
                String tag = this.getView().getPageCache().get("tag");
                // Unlike edit, a missing tag here deletes a view, because only "group" or "dir"
                // choose the group delete.
                if ("group".equals(tag) || "dir".equals(tag)) {
                    action = new ViewGroupDeleteAction(this.getView(), this, this.getModel(), this.getPageCache(),
                            dimInfo);
                } else {
                    action = new ViewDeleteAction(this.getView(), this, this.getModel(), this.getPageCache(),
                            dimInfo);
                }
                break;
            case BTN_BAIL_ORG:
                action = new BailOrgAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case BTN_ADMINORG:
            case CONFIRM_UP_NAME_ADMIN:
                action = new MemberNameUpAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo, BTN_ADMINORG);
                break;
            case BTN_BUSORG:
            case CONFIRM_UP_NAME_BUS:
                action = new MemberNameUpAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo, BTN_BUSORG);
                break;
            case BTN_COSTORG:
            case CONFIRM_UP_NAME_COST:
                action = new MemberNameUpAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo, BTN_COSTORG);
                break;
            case BTN_ADJUSTORG:
                action = new MemberAdjustAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case BTN_MEMBER_SYNC:
                action = new MemberSyncAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case BTN_MOD_STARTDATE:
                action = new BudgetPeriodModifyStartDateAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
            case CONFIRM_DELVIEW:
            case DELVIEW:
                action = new ViewDeleteAction(this.getView(), this, this.getModel(), this.getPageCache(),
                        dimInfo);
                break;
        }

        return action;
    }

    protected IAction getMemberAddNewAction(DimManagerInfo dimInfo) {
        IAction action;
        // Budget period members are added through a separate action; every other dimension uses
        // the generic add.
        if(isBudgetPeriod(dimInfo)){//预算期间不同的新增逻辑
            action= new BudgetPeriodAddNewAction(this.getView(), this, this.getModel(), this.getPageCache(),
                    dimInfo);
        }else{
            action= new MemberAddNewAction(this.getView(), this, this.getModel(), this.getPageCache(),
                    dimInfo);
        }
        return action;
    }

    /**
     * Overridable factory; getAction uses it for BTN_EDITMEMBER and hyperLinkClick reaches it
     * through that key.
     */
    protected IAction getMemberEditAction(DimManagerInfo dimInfo) {
        return new MemberEditAction(this.getView(), this, this.getModel(), this.getPageCache(),
                dimInfo);
    }

    protected IAction getViewMemberEditAction(DimManagerInfo dimInfo) {
        return new ViewMemberEditAction(this.getView(), this, this.getModel(), this.getPageCache(), dimInfo);
    }

    /***
     * 初始化维度树
     */
    public void initDimensionTree(EnumTime clickTime) {
        // Rebuilds the left tree from scratch: a synthetic "root" node whose children are the
        // listed dimensions. It caches the serialized root, replaces all nodes and expands the
        // root, then focuses a node according to clickTime and caches the state.
        dimInfo = this.getDimManagerInfo();
        TreeView tree = (TreeView) this.getView().getControl(TREE_DIM);

        TreeNode root = new TreeNode();
        root.setId("root");
        List<TreeNode> flist = this.listDimNodes();
        for (TreeNode targetNode : flist) {
            root.addChild(targetNode);
        }
        getPageCache().put(CACHE_DIMTREE, SerializationUtils.serializeToBase64(root));
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.expand("root");

        // A is the first load and picks the start dimension, B is after an add and selects the
        // last node, C is after an edit and refocuses the current dimension without firing a
        // click.
        if (clickTime == EnumTime.A) {
            initDimTree(tree, root);
        } else if (clickTime == EnumTime.B) {
            addNewDimTree(tree, root, dimInfo);
        } else if (clickTime == EnumTime.C) {
            refreshDimTree(tree, root, dimInfo);
        }
        this.cacheDimManagerInfo();
    }

    /**
     * Lists dimensions of the cached model with up to 100 slots preallocated, leaving out the
     * hidden ones. Each node's id is the dimension id, its data is the row, and its text is
     * "name(shortnumber)", e.g. "Account(AC)".
     */
    public List<TreeNode> listDimNodes() {
        List<TreeNode> dimensionNodes = Lists.newArrayListWithExpectedSize(100);
        Set<String> hideDims = getHideDims();
        // The Account dimension is shown on new-EB forms and old-EB models and hidden otherwise,
        // so the subclass set is changed in place.
        if (isNewEbForm() || NewEbAppUtil.isOldEbModel(getModelId())) {
            hideDims.remove(SysDimensionEnum.Account.getNumber());
        } else {
            hideDims.add(SysDimensionEnum.Account.getNumber());
        }
        List<DynamicObject> dims = DimensionServiceHelper.queryAllDim(dimInfo.getModel().getId(),
                "id,name,number,shortnumber,membermodel,issysdimension,dseq");
        for (DynamicObject dim : dims) {
            String number = dim.getString("number");

            // New-EB forms also leave out InternalCompany, whatever the hide set says.
            if ( (isNewEbForm() && SysDimensionEnum.InternalCompany.getNumber().equals(number)) || hideDims.contains(number)){
                continue;
            }
            TreeNode dimensionNode = new TreeNode();
            dimensionNode.setId(dim.getString("id"));
            dimensionNode.setText(String.format("%s(%s)", dim.getString("name"), dim.getString("shortnumber")));
            dimensionNode.setData(dim);
            dimensionNodes.add(dimensionNode);
        }
        return dimensionNodes;
    }

    /**
     * Uses the "datasetDimId" custom parameter to choose the start dimension, falling back to the
     * first child. It expects at least one listed dimension, because get(0) fails on an empty
     * list.
     */
    private void initDimTree(TreeView tree, TreeNode root) {
        String dimId = (String) this.getView().getFormShowParameter().getCustomParam("datasetDimId");
        TreeNode node = null;
        if (StringUtils.isNotEmpty(dimId)) {
            node = root.getTreeNode(dimId, MAX_LEVEL);
        }

        if (node == null) {
            node = root.getChildren().get(0);
        }

        tree.focusNode(node);
        // Firing the click runs the normal node-click handling, so the member grid loads for the
        // chosen dimension.
        tree.treeNodeClick("root", node.getId());
        dimInfo.setDimension(Long.parseLong(node.getId()));
    }

    /**
     * Focuses and clicks the last dimension in query order, then records it as the current
     * dimension.
     */
    private void addNewDimTree(TreeView tree, TreeNode root, DimManagerInfo dimInfo) {
        TreeNode focusNode = root.getChildren().get(root.getChildren().size() - 1);
        tree.focusNode(focusNode);
        tree.treeNodeClick("root", focusNode.getId());
        dimInfo.setDimension(Long.parseLong(focusNode.getId()));
    }

    /**
     * Only moves focus; no click fires, so the member grid is refreshed by the caller instead.
     */
    private void refreshDimTree(TreeView tree, TreeNode root, DimManagerInfo dimInfo) {
        long focusNodeId = dimInfo.getDimension().getId();
        tree.focusNode(root.getTreeNode(String.valueOf(focusNodeId), MAX_LEVEL/2));
    }



    /**
     * The returned set is changed by listDimNodes, so it must be mutable.
     */
    protected abstract Set<String> getHideDims();


    /**
     * Tells initDimensionTree which node to focus after a rebuild; see the branch in
     * initDimensionTree.
     */
    public static enum EnumTime {
        A, B, C;

    }

    /***
     * 刷新维度列表（左侧参数）
     */
    protected void refreshList() {

        // Dimensions without views and EB models reload the member grid directly; others hand the
        // cached node key and tag to the view reload. Search and cut caches are cleared in both
        // cases.
        if (View.NoViewDimNums.contains(getDimManagerInfo().getDimension().getNumber()) || isEB()) {
			this.refreshMember();
        } else {
			String nodeId = this.getPageCache().get("currentNodeKey");
			String tag = getPageCache().get("tag");
			this.refreshListOrViewMember(nodeId, tag);
        }
        this.clearCache();
    }

    /**
     * 清理模型缓存
     */
    protected void clearModelCache() {
        // Bumps the cube version and evicts and rebuilds this model's member and property caches.
        // The three RangeServiceHelper calls clear all range caches, not only this model's.
        Long modelId = getModelId();
        CubeUtils.updateCubeVersion(modelId);
        ModelCacheContext.removeModel(modelId);
        MemberPropCacheService.rebulid(modelId);
        RangeServiceHelper.removeAllMemberRange();
        RangeServiceHelper.removeAllPropRange();
        RangeServiceHelper.removeAllPropDetail();
    }

    /***
     * 刷新维度成员列表（右侧参数）
     */
    public void refreshMember() {
        // Reloads the grid while keeping the user's expanded nodes and focused row: it records
        // both, rebuilds the tree, and then re-expands each remembered id.
        final LogStats stats = new LogStats("member-log:");
        stats.addInfo("begin-refreshMember.");
        TreeEntryGrid treeEntry = getControl(TREE_ENTRY_ENTITY);
        int focusRowIndex = getModel().getEntryCurrentRowIndex(TREE_ENTRY_ENTITY);
        List<String> expandIds = treeEntry.getExpandNodes();
        if (expandIds == null) {
            expandIds = new ArrayList<>();
        }

        this.initMemberTree();     //重新初始化树
        stats.add("end-initMemberTree.");
        // Fetched again because initMemberTree rebuilt the grid data.
        treeEntry = getControl(TREE_ENTRY_ENTITY);
        Set<String> _expandIdSet = new LinkedHashSet<>(expandIds);
        List<Integer> rowIndexs = new ArrayList<>();
        DynamicObjectCollection objs = null;
        // Makes one pass per remembered id. Each pass takes the first grid row whose id is
        // remembered and not yet expanded, loads its children, and resets objs, because the
        // inserted children shift later rows. Example: expanded {A, B} with A at row 0 and B at
        // row 2; pass 1 expands row 0 and its two children move B to row 4, which pass 2 then
        // finds.
        for (int i = 0; i < _expandIdSet.size(); i++) {
            int row = -1;
            if (objs == null) {
                objs = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
            }
            for (int j = 0; j < objs.size(); j++) {
                if(_expandIdSet.contains(objs.get(j).getString("id"))) {
                    row = j;
                    if (!rowIndexs.contains(row)) {
                        rowIndexs.add(row);
                        break;
                    }

                    // A row already expanded is skipped, so the scan goes on to the next match.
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
        // Expands all reloaded rows in one call after their children are present, then restores
        // focus.
        treeEntry.expandOne(rowIndexs.stream().mapToInt(Integer::intValue).toArray());
        afterRefreshMemberExpandOne(treeEntry, focusRowIndex);
        this.clearCache();
        stats.addInfo("end-refreshMember.");
        log.info(stats.toString());
    }

    /**
     * Returns the grid row of the member with this id. The stored seq is 1-based, so seq 5 gives
     * row 4; -1 means not found.
     */
    public int getEntryEntityRow(Long id) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        for (DynamicObject object : entryEntity) {
            if (id == object.getLong("id")) {
                return object.getInt("seq") - 1;
            }
        }
        return -1;
    }

    /**
     * Keeps the old focus row only while it is still inside the grid. Example: rowcount 3 and
     * focus 3 give row 0. A rowcount that cannot be read is logged and also gives row 0.
     */
    protected void afterRefreshMemberExpandOne(TreeEntryGrid treeEntry,int focusRowIndex) {
        try {
            Object rowcount = treeEntry.getEntryData().getData().get("rowcount");
            if (rowcount != null && Integer.parseInt(rowcount.toString()) <= focusRowIndex) {
                focusRowIndex = 0;
            }
        } catch (Exception e) {
            log.error("get rowcount error, " + e.getMessage(),e);
            focusRowIndex = 0;
        }
        treeEntry.selectRows(focusRowIndex);
    }

    //初始化成员列表（右侧视图）
    protected void initMemberTree() {
        // Rebuilds the member grid for the current dimension or view, inside beginInit/endInit so
        // the bulk delete and insert are applied as one update.
        dimInfo = getDimManagerInfo();
        Long viewId = dimInfo.getViewId();
        String selectFields = getSelectFields(dimInfo);
        String[] properties = getProperties(dimInfo);
        QFBuilder builder = getQueryMemberBuilder( dimInfo);
        boolean isVirtual = isVirtual(dimInfo);
        getModel().beginInit();
        getModel().deleteEntryData(TREE_ENTRY_ENTITY);

        // The query runs against the member model or eb_viewmember, ordered by level, dseq and
        // number; a null result becomes an empty array.
        DynamicObjectCollection _members = QueryServiceHelper.query(getEntityNumber(dimInfo), selectFields,
                builder.toArray(), getMemberTreeOrderBy());
        DynamicObject[] members = _members != null
                ? _members.toArray(new DynamicObject[_members.size()]) : new DynamicObject[0];
        //重新获取最新成员属性值（验证或计算后调用）
        members = reGetMember(members,selectFields);

        //构建树
        TreeEntryEntityUtils.buildMemberTree(getModel(), members, properties, isVirtual, viewId,dimInfo.getDimension().getNumber());

		TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTRY_ENTITY);
		// Lazily loaded dimensions open collapsed with only row 0 expanded; their deeper rows
		// arrive through queryTreeNodeChildren.
		if(isVirtual) {
            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
        }else{
            treeEntry.setCollapse(false);
        }

        String[] allShowFields = DimShowPropertyEnum.getEnumBySign("all").getShowlist();
        // Hides every column of the "all" show list first and then shows only this dimension's
        // properties, so no columns are left from the last dimension.
        this.getView().setVisible(Boolean.FALSE,allShowFields);
        this.getView().setVisible(Boolean.TRUE,properties);
		// The ERP-control column is hidden on new-EB forms and for BudgetPeriod.
		this.getView().setVisible(!isNewEbForm() && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimInfo.getDimension().getNumber()), "treeiserpcontrol");
        getModel().endInit();
        getView().updateView(TREE_ENTRY_ENTITY);

        // Selecting row 0 after updateView gives setMemberId a row to read.
        treeEntry.selectRows(0);
    }

    //初始化成员列表（右侧视图）
    protected void initMemberTreeV2(String id,Long tarId) {

    }

    /**
     * Sorting by level puts parents before children, which the tree builder relies on; dseq and
     * number order siblings.
     */
    protected String getMemberTreeOrderBy() {
        return "level, dseq, number";
    }

    /**
     * System dimensions that are loaded lazily, like any non-system dimension; see isVirtual.
     */
    private static final Set<String> virtualDims = new HashSet<>();
    static {
        virtualDims.add(SysDimensionEnum.Entity.getNumber());                   //组织
        virtualDims.add(SysDimensionEnum.Account.getNumber());                  //科目
        virtualDims.add(SysDimensionEnum.BudgetPeriod.getNumber());             //预算期间
        virtualDims.add(SysDimensionEnum.InternalCompany.getNumber());          //内部公司
    }
    /**
     * Overridable accessor; isVirtual reads the set only through it.
     */
    protected static Set<String> getVirtualDims() {
        return virtualDims;
    }

    /**
     * True for every custom dimension and for the four listed system dimensions; any other system
     * dimension is loaded whole.
     */
    protected boolean isVirtual(DimManagerInfo dimInfo) {
        String dimNumber = dimInfo.getDimension().getNumber();
        return !dimInfo.getDimension().isSysDimension() || getVirtualDims().contains(dimNumber);
    }



    /**
     * Comma-separated field list used by both the full query and the child query.
     */
    protected abstract String getSelectFields(DimManagerInfo dimInfo);

    /**
     * Column keys that are copied into grid rows and made visible by initMemberTree.
     */
    protected abstract String[] getProperties(DimManagerInfo dimInfo);


    /**
     * A null view id reads base members from the dimension's member model; a set view id reads
     * from "eb_viewmember".
     */
    protected String getEntityNumber(DimManagerInfo dimInfo) {
        if (IDUtils.isNull(dimInfo.getViewId())) {
            return dimInfo.getDimension().getMembermodel();
        }
        return "eb_viewmember";
    }

    /**
     * Filters to this model and dimension and drops COSMIC_INVISIBLE members. Only enabled members
     * are kept, except for AuditTrail, whose disabled members are listed as well.
     */
    protected QFBuilder getQueryMemberBuilder(DimManagerInfo dimInfo) {
        QFBuilder builder = new QFBuilder();
        builder.add("model","=", dimInfo.getModel().getId());//体系下的维度
        builder.add("dimension","=", dimInfo.getDimension().getId());
        builder.add("membersource","!=", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        if (!dimInfo.getDimension().getNumber().equals(SysDimensionEnum.AuditTrail.getNumber())) {
            builder.add("enable","=", "1");
        }
        return builder;
    }

    //强制定位维度成员
    public void forceMember(DimManagerInfo dimInfo) {
        // Tries the stored seq first: it reselects that row when it is in range and still holds
        // the same member number. Otherwise it scans the grid and selects the first row with that
        // number. With no match the selection is left unchanged.
        if (dimInfo == null) {
            return;
        }
        boolean force = false;
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        if (dimInfo.getMember().getSeq()>=0 && dimInfo.getMember().getSeq()<dcs.size() && dcs.get(dimInfo.getMember().getSeq()).getString("number").equals(dimInfo.getMember().getNumber())) {
            TreeEntryGrid entryGrid = getControl(TREE_ENTRY_ENTITY);
            entryGrid.selectRows(dimInfo.getMember().getSeq());
            force = true;
        }
        if (!force) {
            int count = dcs.size();
            for (int index = 0; index < count; index++) {
                if (dcs.get(index).getString("number").equals(dimInfo.getMember().getNumber())) {
                    TreeEntryGrid entryGrid = getControl(TREE_ENTRY_ENTITY);
                    entryGrid.selectRows(index);
                    return;
                }
            }
        }
    }

    /**
     * Clears search and cut state together; called after each list or member refresh.
     */
    public void clearCache() {
        this.clearSearchCache();
        this.clearCutCache();
    }

    //清理搜索缓存
    protected void clearSearchCache() {
        // Drops both the focused search hit and the result list, so the next search starts from
        // the first match.
        getPageCache().remove(CACHE_CURRENTFOCUS);
        getPageCache().remove(CACHE_SEARCHRESULT);
    }

    //清理剪切缓存
    protected void clearCutCache() {
        // Drops the base-member and view-member cut ids together, so a later paste finds nothing
        // to paste.
        getPageCache().remove(CACHE_CUTMEMBERIDS);
        getPageCache().remove(CACHE_CUT_VIEW_MEMBERIDS);
    }

    //查询子节点
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Loads a row's children when it is expanded. Row 0 and non-lazy dimensions are skipped,
        // because initMemberTree already loads those rows.
        dimInfo = getDimManagerInfo();
        int rowKey = evt.getRowKey();

        if (rowKey <= 0 || !isVirtual(dimInfo)) {
            return;
        }
        int entryRowCount = getModel().getEntryRowCount(TREE_ENTRY_ENTITY);
        DynamicObject parent = getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, rowKey);
        long parentId = parent.getLong("id");
        // Looks at the row after the parent when there is one; e.g. with 5 rows, rowKey 4 gives 6
        // > 5, so there is no next row.
        DynamicObject next = rowKey + 2 > entryRowCount ? null
                : getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, rowKey + 1);
        // A following row that is a child of this parent with a non-empty number means the
        // children are already loaded, so no query is run.
        if (next != null && next.getLong("pid") == parentId && StringUtils.isNotEmpty(next.getString("number"))) {
            return;
        }

        QFBuilder builder = this.getQueryChildrenBuilder(dimInfo, parent);
        //查询子节点
        DynamicObjectCollection _members = this.queryChildMembers(String.valueOf(parentId), dimInfo, builder);
        DynamicObject[] members = _members != null
                ? _members.toArray(new DynamicObject[_members.size()]) : new DynamicObject[0];
        reGetMember(members,getSelectFields(dimInfo));

        // Inserts the fetched children right after the parent row under the parent id.
        TreeEntryEntityUtils.batchInsertTreeEntryRows(getModel(), members, getProperties(dimInfo), rowKey, parentId,dimInfo.getDimension().getNumber());
        TreeEntryGrid treeEntry = getControl(TREE_ENTRY_ENTITY);

		String expandAll = getPageCache().get("expandAll");
        // The view update is skipped while the "expandAll" page-cache key is set; the model cache
        // is still updated.
        if (StringUtils.isEmpty(expandAll)) {
            getView().updateView(TREE_ENTRY_ENTITY);
        }
        getModel().updateCache();
		// Collapses the new rows so each child starts closed, then reselects the parent.
		collapseExpNode(rowKey + 1, members.length, treeEntry);
		selectRows(treeEntry, rowKey);
    }

    //查询子节点
    protected DynamicObjectCollection queryChildMembers(String parentId,DimManagerInfo dimInfo,QFBuilder builder){
        // Children are ordered by dseq and number only; level is not needed because they all share
        // one parent.
        DynamicObjectCollection _members = QueryServiceHelper.query(getEntityNumber(dimInfo), getSelectFields(dimInfo),
                builder.toArray(), "dseq,number");
        return _members;
    }

    /**
     * Only enabled, visible members whose parent is the expanded row's id.
     */
    protected QFBuilder getQueryChildrenBuilder(DimManagerInfo dimInfo,DynamicObject parent) {
        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        long parentId = parent.getLong("id");
        QFBuilder builder = new QFBuilder();
        builder.add("model","=", modelId);
        builder.add("dimension","=", dimensionId);
        builder.add("parent","=", parentId);
        builder.add("enable","=", "1");
        builder.add("membersource","!=", MemberSourceEnum.COSMIC_INVISIBLE.getIndex());
        return builder;
    }

    //收起新插入的子节点行
    private void collapseExpNode(int beginRow,int rowCount,TreeEntryGrid entryGrid) {
        // Collapses the range beginRow to beginRow + rowCount - 1, e.g. begin 4 and count 3 give
        // rows 4, 5 and 6; zero rows does nothing.
        if(rowCount==0) {
            return;
        }
        int[] allRowIndexs = new int[rowCount];
            for (int i = 0; i < rowCount; i++) {
                allRowIndexs[i] = beginRow + i;
            }
            entryGrid.collapseOne(allRowIndexs);


    }


    //节点点击事件
    public void treeNodeClick(TreeNodeEvent evt) {
        // Clears cut state before handling the click. A dimension-tree click drops the cached view
        // node key and switches dimension; a view-tree click is passed to the subclass only when a
        // node has focus.
        log.info("baseDimensionManger-treeNodeClick");
        this.clearCutCache();

        dimInfo = this.getDimManagerInfo();

        TreeView tree = (TreeView) evt.getSource();

        TreeView.TreeState state = tree.getTreeState();
        Map<String, Object> focusNode = state.getFocusNode();
        if (TREE_DIM.equals(tree.getKey())) {
            this.getPageCache().remove("currentNodeKey");
            //维度列表节点点击
            dimTreeNodeClick(evt, dimInfo, focusNode);
        } else if (focusNode != null && TREE_VIEW.equals(tree.getKey())) {
			//维度视图列表节点点击
            viewTreeNodeClick(evt, dimInfo, focusNode);
        }
		// The member is reset after the dimension or view changes, so a member from the old
		// selection is not carried over.
		dimInfo.setMemberNull();
        this.clickTreeAction(tree);

        this.cacheDimManagerInfo();
    }

    //维度节点点击
    protected void dimTreeNodeClick(TreeNodeEvent evt,DimManagerInfo dimInfo, Map<String, Object> focusNode) {
        // The focused node's id is the dimension id set in listDimNodes. The view is reset to 0,
        // because views belong to one dimension.
        if (focusNode != null) {
            String dimensionId = focusNode.get("id").toString();
            dimInfo.setDimension(Long.parseLong( dimensionId));
            dimInfo.setView(0L);
        }
    }

    //维度视图点击（子类扩展重写）
    protected void viewTreeNodeClick(TreeNodeEvent evt,DimManagerInfo dimInfo, Map<String, Object> focusNode) {

    }

    //维度或视图节点点击处理方法
    protected void clickTreeAction(TreeView tree) {
        // Updates the header label, the hyperlink state and the button visibility. The grid is
        // reloaded here only for dimensions without views and for EB models; the others load
        // members through the view tree.
        String key = tree.getKey();
        if (TREE_DIM.equals(key)) {
            this.setLabelName(ResManager.loadResFormat("%1维度成员" ,"DimensionManagerList_3", "epm-eb-formplugin",dimInfo.getDimension().getName()));
        } else if (TREE_VIEW.equals(key)) {
            this.setLabelName(ResManager.loadResFormat("%1成员", "DimensionManagerList_42", "epm-eb-formplugin",dimInfo.getView().getName()));
        }

        Long viewId = dimInfo.getViewId();
        this.setHyperLink(viewId);
        this.setBtnVisible(dimInfo);

        if (View.NoViewDimNums.contains(dimInfo.getDimension().getNumber()) || dimInfo.getModel().isEb()) {
			this.initMemberTree();
        }
    }

    //设置成员列表超链接是否有效
    protected void setHyperLink(Long viewId) {
        // Turns the member-number hyperlink on or off. BudgetPeriod shows it only when the model
        // has user-defined periods, ChangeType and Entity always show it, and other dimensions
        // show it only when no view is selected.
        TreeEntryGrid treeEntryGrid = getControl(TREE_ENTRY_ENTITY);
        if("BudgetPeriod".equals(dimInfo.getDimension().getNumber())){
            Boolean showFlag = Boolean.FALSE;
            if (MemberParamsUtils.isPeriodUserDefine(getModelId())) {
                showFlag = Boolean.TRUE;
            }
            treeEntryGrid.setColumnProperty("number", "ln", showFlag);
        }else if (isChangeType(dimInfo) || isEntity(dimInfo)){
            treeEntryGrid.setColumnProperty("number", "ln", Boolean.TRUE);
        }else{
            if(IDUtils.isNull(viewId)){
                treeEntryGrid.setColumnProperty("number", "ln", Boolean.TRUE);
            }else {
                treeEntryGrid.setColumnProperty("number", "ln", Boolean.FALSE);
            }
        }
    }

    /**
     * Writes the header label above the member grid.
     */
    protected void setLabelName(String name) {
        Label label = (Label) getControl(LABEL_MEMBERNAME);
        label.setText(name);
    }

    protected void setBtnVisible(DimManagerInfo dimInfo) {
        // Picks a key for the visible buttons: the member model with no view, "analyseView" for a
        // view whose usage is "1", and "noButton" for any other view or for a view that is not
        // found. All keys are hidden first, then the chosen set is shown.
        String memberKey = dimInfo.getDimension().getMembermodel();
        Long viewId = dimInfo.getViewId();
        if(IDUtils.isNotNull(viewId)){
            QFilter qFilter = new QFilter("id", "=", viewId);
            DynamicObject view = QueryServiceHelper.queryOne("eb_dimensionview", "id,usage", qFilter.toArray());
            if(view!=null && "1".equals(view.getString("usage"))){
                memberKey = "analyseView";  //分析视图与维度成员的列表控制
            }else {
                memberKey = "noButton";
            }
        }

        String[] operateKeys = this.getOperateKeys(memberKey);
        this.getView().setVisible(Boolean.FALSE, this.getOperateAllKeys());
        this.getView().setVisible(Boolean.TRUE, operateKeys);
    }

    /**
     * Overridable source of the visible button keys for a model and member-model key.
     */
    protected String[] getOperateKeys(String entityNumber) {
        return DimOperationEnum.getOperateKeys(getModelId(),entityNumber);
    }

    /**
     * Overridable list of every key setBtnVisible hides before showing the chosen set.
     */
    protected String[] getOperateAllKeys() {
        return DimOperationEnum.ALL.getOperateKeys();
    }

    /**
     * The search cache is cleared only when the input passes validation, so a rejected search
     * keeps the earlier results.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        if(this.isSearch(evt)){
            this.clearSearchCache();
            this.doSearch(evt);
        }
    }

    /**
     * Checks model, then dimension, then non-blank text; it stops at the first failure with a tip.
     * Trimming and lower-casing serve only the emptiness check.
     */
    private boolean isSearch(SearchEnterEvent evt) {
        String text = evt.getText().trim().toLowerCase();
        this.dimInfo = this.getDimManagerInfo();
        if (this.dimInfo.getModel() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择体系","EbDimensionManagerList_1", "epm-eb-formplugin", new Object[0]));
            return false;
        } else if (this.dimInfo.getDimension() == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度", "EbDimensionManagerList_32", "epm-eb-formplugin", new Object[0]));
            return false;
        } else if (StringUtils.isEmpty(text)) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入要查询的内容。", "EbDimensionManagerList_33", "epm-eb-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Package-private, so only subclasses in this package can implement it; it runs after the
     * cache is cleared.
     */
    abstract void doSearch(SearchEnterEvent evt);

    //获得体系id
    public Long getModelId() {
        // Reads the model field; when it is empty it shows an error notice and returns 0 instead
        // of null.
        Object model = this.getModel().getValue("model");
        if (model == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择体系","DimensionManagerList_2", "epm-eb-formplugin",new Object[0]));
            return 0L;
        }

        return ((DynamicObject)model).getLong("id");
    }

    /**
     * Identity hook; subclasses can reload member values. initMemberTree uses the returned array.
     */
    protected DynamicObject[] reGetMember(DynamicObject[] members,String selectFields) {
        return members;
    }

    /**
     * Identity hook called before the model id from afterCreateNewData is stored.
     */
    protected Long getModelIdAfterCreateNewData(Long modelId) {
        return modelId;
    }

    //选择成员
    protected void selectRows(TreeEntryGrid treeEntry, int rowKey) {
        // Overridable selection step used after child rows are inserted.
        treeEntry.selectRows(rowKey);
    }

    /**
     * Records the selected member before the main and sub forms prepare data for an item click, so
     * actions see the current row.
     */
    @Override
    public void mainSubReadyForDataBeforeItemClick() {
        super.mainSubReadyForDataBeforeItemClick();
        this.setMemberId();
    }
}
