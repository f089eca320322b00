/*
 * Drives a parameter-control page that pairs a bill tree with an organisation tree-grid showing
 * three boolean flags (balance, member-permission check, beyond message) per organisation for the
 * selected bill. The page cache carries the shared state: "billCache" holds the selected bill as
 * JSON, "tree" holds the bill tree as JSON, and "entry" holds the Base64-serialised organisation
 * tree root. afterCreateNewData fills all three and renders the grid, and every later handler
 * reads them back, so getBillFromCache and getControlParamByBillId only work after a bill has been
 * cached. Each render rebuilds orgnumber-keyed flag maps from eb_controlparameter and hands them
 * to a LazyTreeContainer. Editing a flag cascades it to descendant rows and writes it to
 * eb_controlparameter and t_eb_startparamter inside one transaction. Unless the
 * PARAMETER_CONTROL_FULL_LOAD parameter is true, organisation nodes get placeholder children and
 * are filled on expansion.
 */
package kd.epm.eb.formplugin.paramter;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.billlist.BillListUtil;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginAsyncDefaultTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.control.domain.BillDao;
import kd.epm.eb.common.lazytree.ITreeNode;
import kd.epm.eb.common.lazytree.LazyTreeContainer;
import kd.epm.eb.common.lazytree.LazyTreeUtils;
import kd.epm.eb.common.lazytree.paramterControl.IParameterControlLazeLoadHandler;
import kd.epm.eb.common.lazytree.paramterControl.ParamterControlLazyTreeHandler;
import kd.epm.eb.common.tree.model.AuthorOrgTreeNode;
import kd.epm.eb.common.tree.model.AuthorOrgTreeNodeBuilder;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.EpmTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.CommonMethod;
import kd.epm.eb.formplugin.templateImport.ExportTemplatePlugin;
import kd.epm.eb.formplugin.utils.TreeSearchUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Listens to the bill tree, the tree-entry grid, the toolbar and the image buttons. It is passed
 * as the load handler to every ParamterControlLazyTreeHandler it builds, and it runs as an async
 * view-plugin task for the org-structure refresh.
 */
public class ParamterControlPlugin extends AbstractFormPlugin implements CommonMethod, ClickListener,
        TreeNodeQueryListener, TreeNodeClickListener, IParameterControlLazeLoadHandler, IViewPluginAsyncTask {
    public static final String TREEVIEW = "treeviewap";
    public static final String TREENTRYENTITY = "treeentryentity";
    private static final Log log = LogFactory.getLog(ExportTemplatePlugin.class);
    /**
     * Permission item ids that are passed, together with the form number eb_parametercontrolset,
     * to AuthorOrgTreeNodeBuilder whenever an organisation branch is built.
     */
    private List<String> permItems = Lists.newArrayList("47150e89000000ac", "47156aff000000ac", "4715a0df000000ac");
    public static final String SHOW_CHECK_MEM_PERMISSION = "showcheckmempermission";
    public static final String SHOW_BEYOND_MESSAGE = "showbeyondmessage";
    public static final String CONTROL_MESSAGE = "controlmessage";

    /**
     * Value of fnumber in t_eb_param whose fvalue decides between full and lazy organisation
     * loading.
     */
    private static final String PARAMETER_CONTROL_FULL_LOAD = "PARAMETER_CONTROL_FULL_LOAD";


    /**
     * Wires cell clicks on the grid and node clicks on the bill tree back to this plugin, along
     * with the toolbar and the four arrow images. The two search boxes search the bill tree and
     * the organisation tree respectively.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView tree = (TreeView)this.getView().getControl(TREEVIEW);
        TreeEntryGrid treeEntry = this.getControl(TREENTRYENTITY);
        treeEntry.addCellClickListener(this);
        tree.addTreeNodeClickListener(this);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("imageup", "imagedown", "orgimageup", "orgimagedown");
        Search search = this.getView().getControl("searchap");
        // Search text is trimmed and lower-cased before TreeSearchUtil searches the bill tree JSON
        // cached under "tree".
        search.addEnterListener((event)->{
            TreeSearchUtil.searchMember(event.getText().toLowerCase().trim(),getView(),getPageCache(),new TreeSearchUtil.TreeSearchParam(TREEVIEW, "tree"),true);
        });

        Search search1 = this.getView().getControl("searchap1");
        search1.addEnterListener((event)->{
            // Needs "entry" in the page cache, so the organisation search only works once
            // afterCreateNewData or isPermission has stored the root. The flag maps are rebuilt so
            // the container can paint any rows it reveals.
            AuthorOrgTreeNode root = (AuthorOrgTreeNode) SerializationUtils
                    .deSerializeFromBase64(this.getPageCache().get("entry"));
            DynamicObjectCollection dynamicObjectCollection = this.getControlParamByBillId();
            Map<String, Boolean> ebBalanceMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
            Map<String, Boolean> checkMemPermissionMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
            Map<String, Boolean> beyondMessageMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
            buildParamMap(dynamicObjectCollection, ebBalanceMap, checkMemPermissionMap, beyondMessageMap);
            new LazyTreeContainer(this.getModel(), this.getView(), new ParamterControlLazyTreeHandler(this.getBillFromCache().getName())
                    .setBalanceMap(ebBalanceMap).setCheckMemPermissionMap(checkMemPermissionMap)
                    .setBeyondMessageMap(beyondMessageMap).setLoadHandler(this)
                    .setVirtualModel(!isFullLoad()), (ITreeNode) root).search(event);
        });
    }


    /**
     * Memoised full-load flag for this plugin instance. Null means t_eb_param has not been read
     * yet.
     */
    private Boolean isFullLoad = null;

    /**
     * Returns the memoised flag when it is set. Otherwise it reads fvalue for
     * PARAMETER_CONTROL_FULL_LOAD from t_eb_param and converts it with a default of false. No row,
     * or any Throwable, leaves the flag false.
     */
    private boolean isFullLoad(){
        if(isFullLoad != null){
            return isFullLoad;
        }
        // Assigned before the query so that a missing row or a swallowed exception still memoises
        // false, and the database is not asked again.
        isFullLoad = false;
        try{
            SqlBuilder sql = new SqlBuilder();
            sql.append("select fid, fvalue from t_eb_param where fnumber = ?",new Object[]{PARAMETER_CONTROL_FULL_LOAD});
            try (DataSet ds = DB.queryDataSet("queryUserMessageContentParams",
                    BgBaseConstant.epm, sql)) {
                if(ds != null && ds.hasNext()){
                    Row row = ds.next();
                    isFullLoad = Convert.toBool(row.getString("fvalue"),false);
                }
            }
        }catch (Throwable e){}

        return isFullLoad;
    }


    /**
     * Initial load: shows the beyond-message column, builds the bill tree, focuses its first bill
     * and caches it as billCache. It then builds the organisation tree from id 0 and renders the
     * grid through isPermission.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.TRUE, new String[]{SHOW_BEYOND_MESSAGE});
        TreeNode treeNode = initTree();
        TreeNode firstNode = BillListUtil.getFirstBillNode(treeNode);
        // With no bill in the tree, nothing is cached and no organisation grid is built. Handlers
        // that later read billCache depend on this having succeeded.
        if (firstNode == null) {
            return;
        }

        String bill = firstNode.getId();
        String entityNumber = null;
        // The entity number is taken from the "number" key only when the node data is a Map.
        // Otherwise the BillDao is created with a null number.
        if(firstNode.getData() instanceof Map){
            entityNumber = (String)((Map)firstNode.getData()).get("number");
        }
        TreeView treeView = (TreeView)this.getView().getControl(TREEVIEW);
        treeView.focusNode(firstNode);
        BillDao billDao = new BillDao(Convert.toLong(bill), firstNode.getText(),entityNumber);
        this.getPageCache().put("billCache", JSON.toJSONString(billDao));
        AuthorOrgTreeNode root = new AuthorOrgTreeNode(0L, ResManager.loadKDString("组织", "ParamterControlPlugin_1", "epm-eb-formplugin", new Object[0]), null);
        // Fetches the top-level organisation rows under id 0, passing the full-load flag to the
        // builder's query, and builds the root's branch from them with the permission items.
        DynamicObjectCollection docs = AuthorOrgTreeNodeBuilder.getAuthorOrgDynaexcute(0L, isFullLoad());
        root = AuthorOrgTreeNodeBuilder.getAuthorOrgTreeNodeexcutebrance(root, this.getView(), "eb_parametercontrolset", this.permItems, docs);
        // In lazy mode, every non-leaf node without children gets a placeholder so the grid still
        // shows it as expandable.
        if(!isFullLoad()){
            fillDefaultChild(root);
        }
        root.setParent(null);
        isPermission(root);
    }

    /**
     * Recurses through the tree. Leaves are left untouched, non-leaf nodes with children are
     * descended into, and a non-leaf node with an empty or null child list gets exactly one
     * placeholder child with id 0. For example, a non-leaf node with long number "A" gets the
     * child "A!0". queryTreeNodeChildren and loadTreeNodeChildren recognise this single
     * placeholder child and replace it with real children.
     */
    private void fillDefaultChild(AuthorOrgTreeNode root){
        if(root == null){
            return;
        }
        if(!root.getIsleaf()){
            if(root.getChildren() == null){
                root.setChildren(new ArrayList<>(1));
            }
            if(!root.getChildren().isEmpty()){
                for(ITreeNode child : root.getChildren()){
                    fillDefaultChild((AuthorOrgTreeNode) child);
                }

            }else{
                // placeholder child so the node can be expanded and loaded lazily
                AuthorOrgTreeNode node = new AuthorOrgTreeNode(0L,"0","0");
                node.setLongNumber((root.getLongNumber()+"!0"));
                root.getChildren().add(node);
            }
        }
    }

    /**
     * Deserialises the BillDao cached under "billCache", or returns null when nothing is cached.
     * Most callers dereference the result directly, so billCache must be filled first.
     */
    public BillDao getBillFromCache(){
        String billCache = this.getPageCache().get("billCache");
        if(StringUtils.isNotEmpty(billCache)) {
            return JSON.parseObject(billCache,BillDao.class);
        }

        return null;
    }

    /**
     * On a bill-tree click with a bill already cached, drops the cached expansion keys "expendIds"
     * and "expandid" and reloads the grid for the focused node.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = (TreeView)this.getView().getControl(TREEVIEW);
        BillDao bill =  this.getBillFromCache();
        if (bill != null && !evt.getNodeId().equals(bill)) {
            this.getPageCache().remove("expendIds");
            this.getPageCache().remove("expandid");
            this.treeOnClick(tree);
        }
    }

    /**
     * Caches the root under "entry" before the null check, so a null root is stored as well. A
     * non-null root is rendered through the lazy container and then overlaid with the stored
     * flags. A null root opens a confirm box whose "close" callback closes the page.
     */
    public void isPermission(AuthorOrgTreeNode root) {
        this.getPageCache().put("entry", SerializationUtils.serializeToBase64(root));
        if (root != null) {
            BillDao bill =  this.getBillFromCache();
            DynamicObjectCollection dynamicObjectCollection = this.getControlParamByBillId();
            Map<String, Boolean> ebBalanceMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
            Map<String, Boolean> checkMemPermissionMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
            Map<String, Boolean> beyondMessageMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
            buildParamMap(dynamicObjectCollection, ebBalanceMap, checkMemPermissionMap, beyondMessageMap);
            new LazyTreeContainer(this.getModel(), this.getView(), new ParamterControlLazyTreeHandler(bill.getName()).setBalanceMap(ebBalanceMap).setCheckMemPermissionMap(checkMemPermissionMap).setBeyondMessageMap(beyondMessageMap).setLoadHandler(this).setVirtualModel(!isFullLoad()), (ITreeNode)root).initTree();
            this.showEntryData2();
        } else {
            this.getView().showConfirm(ResManager.loadKDString("当前组织没有授权，请切换组织。", "ParamterControlPlugin_2", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close", this));
        }

    }

    /**
     * Fetches the current user's bill tree, adds it to the view fully expanded, and caches its
     * JSON under "tree". treeOnClick, openControlMessagePage, refresh and the bill search all read
     * it from there.
     */
    private TreeNode initTree() {
        TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
        TreeNode tree = (new BillListUtil()).getUserBillTree();
        treeView.addNode(tree);
        EpmTreeUtils.spreadAllNode(tree);
        this.getPageCache().put("tree", SerializationUtils.toJsonString(tree));
        return tree;
    }

    /**
     * "refresh" rebuilds the bill tree and looks up the cached bill in it. If the bill is gone,
     * the first bill is focused and the grid is reloaded. If it is still there, it is only
     * refocused and the grid is left as it is.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "close":
                this.getView().close();
                break;
            case "refresh":
                TreeNode treeNode = this.initTree();
                TreeView treeView = (TreeView)this.getView().getControl("treeviewap");
                BillDao bill =  this.getBillFromCache();
                // Throws if no bill was ever cached, because getBillFromCache returns null in that
                // case.
                TreeNode focusNode = treeNode.getTreeNode(bill.getId().toString(),15);
                treeView.updateNode(treeNode);
                if(focusNode == null){
                    focusNode = BillListUtil.getFirstBillNode(treeNode);
                    treeView.focusNode(focusNode);
                    this.treeOnClick(treeView);
                    break;
                }
                treeView.focusNode(focusNode);
                break;
            // Opens the custom parameter form modally with the cached bill id and no close
            // callback.
            case "showparamter": {
                FormShowParameter param = new FormShowParameter();
                param.setFormId("eb_customparamset");
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setCustomParam("bill", this.getBillFromCache().getId());
                this.getView().showForm(param);
                break;
            }
            case CONTROL_MESSAGE:
                openControlMessagePage();
                break;
            case "barupdateorgstructure":
                updateOrgStructure();
                break;
        }

    }

    /**
     * Opens the control-message settings only for a bill node without children. A missing or
     * parent node gets a tip instead. The close callback id CONTROL_MESSAGE is handled in
     * closedCallBack.
     */
    private void openControlMessagePage() {
        TreeNode treeNode = SerializationUtils.fromJsonString(this.getPageCache().get("tree"), TreeNode.class);
        BillDao bill = this.getBillFromCache();
        TreeNode focusNode = treeNode.getTreeNode(bill.getId().toString(), 15);
        if (focusNode == null || CollectionUtils.isNotEmpty(focusNode.getChildren())) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务单据设置提示消息。", "ParamterControlPlugin_14", "epm-eb-formplugin", new Object[0]));
            return;
        }
        FormShowParameter controlMessageParam = new FormShowParameter();
        controlMessageParam.setFormId("bgc_controlmessage_set");
        controlMessageParam.getOpenStyle().setShowType(ShowType.Modal);
        controlMessageParam.setCustomParam("bill", bill.getId());
        controlMessageParam.setCloseCallBack(new CloseCallBack(this, CONTROL_MESSAGE));
        this.getView().showForm(controlMessageParam);
    }

    /**
     * Shows the save notification only when the control-message form returns exactly the string
     * "success".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(CONTROL_MESSAGE.equals(actionId)){
            String returnData = (String) closedCallBackEvent.getReturnData();
            if("success".equals(returnData)){
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ControlMessageSetPlugin_4", "epm-eb-formplugin", new Object[0]));
            }

        }
    }

    /**
     * Takes the id of the focused bill-tree node from the tree state and its entity number from
     * the cached bill tree data, then reloads the grid for that id.
     */
    private void treeOnClick(TreeView tree) {
        TreeNode treeNode = SerializationUtils.fromJsonString(this.getPageCache().get("tree"), TreeNode.class);
        TreeView.TreeState state = tree.getTreeState();
        String billId = state.getFocusNode().get("id").toString();
        String entityNumber = null;
        TreeNode billNode = treeNode.getTreeNode(billId,15);
        if(billNode != null && billNode.getData() instanceof Map ){
            entityNumber = (String)((Map)billNode.getData()).get("number");
        }
        this.treeNodeQueryClick(billId, entityNumber, treeNode);
    }

    /**
     * Falls back to the whole tree when billId is not found, then picks the first bill node
     * beneath it. The grid is always cleared. The new BillDao takes its id from billId but its
     * name from that first bill node. When no bill node is found, the grid stays empty and
     * billCache keeps the previous bill.
     */
    public void treeNodeQueryClick(String billId, String entityNumber, TreeNode treeNode) {
        TreeNode currentNode = treeNode.getTreeNode(billId, 5);
        if(currentNode == null){
            currentNode = treeNode;
        }
        TreeNode  firstNode = BillListUtil.getFirstBillNode(currentNode);
        this.getModel().deleteEntryData("treeentryentity");
        if (firstNode != null){
            BillDao bill = new BillDao(Convert.toLong(billId), firstNode.getText(),entityNumber);
            this.getPageCache().put("billCache", JSON.toJSONString(bill));
            this.showParamterControl();
        }
    }

    /**
     * Re-renders the organisation grid for the cached bill from the "entry" root and overlays the
     * stored flags. Unlike isPermission, it does not check the root for null.
     */
    public void showParamterControl() {
        AuthorOrgTreeNode root = (AuthorOrgTreeNode) SerializationUtils
                .deSerializeFromBase64(this.getPageCache().get("entry"));
        BillDao bill =  this.getBillFromCache();
        DynamicObjectCollection dynamicObjectCollection = this.getControlParamByBillId();
        Map<String, Boolean> ebBalanceMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
        Map<String, Boolean> checkMemPermissionMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
        Map<String, Boolean> beyondMessageMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
        buildParamMap(dynamicObjectCollection, ebBalanceMap, checkMemPermissionMap, beyondMessageMap);

        new LazyTreeContainer(this.getModel(), this.getView(), new ParamterControlLazyTreeHandler(bill.getName()).setBalanceMap(ebBalanceMap).setCheckMemPermissionMap(checkMemPermissionMap).setBeyondMessageMap(beyondMessageMap).setLoadHandler(this).setVirtualModel(!isFullLoad()), (ITreeNode)root).initTree();
        this.showEntryData2();
    }

    /**
     * "close" closes the page whatever button was pressed. "exit" closes it only on Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case "close":
                this.getView().close();
                break;
            case "exit":
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    this.getView().close();
                }
                break;
        }

    }

    /**
     * Acts only when a row is selected, and then uses the first selected row. "changeEntry" is
     * flagged for any property change, but only the three flag fields are cascaded and persisted.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        DynamicObjectCollection entity = this.getModel().getEntryEntity(TREENTRYENTITY);
        EntryGrid entry = (EntryGrid)this.getControl(TREENTRYENTITY);
        int[] selectRows = entry.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            int row = selectRows[0];
            this.getPageCache().put("changeEntry", "1");
            DynamicObject currentRow = this.getModel().getEntryRowEntity(TREENTRYENTITY, row);
            if ("showebbalance".equals(e.getProperty().getName()) || SHOW_CHECK_MEM_PERMISSION.equals(e.getProperty().getName()) || SHOW_BEYOND_MESSAGE.equals(e.getProperty().getName())) {
                this.setChildValue(row, entity, e.getProperty().getName(), currentRow);
            }
        }

    }

    /**
     * Maps the property to its t_eb_startparamter column and cache key. Callers pass only the
     * three flag properties, so fieldName is never left empty here. The cached show-control
     * parameter for the bill number and key is cleared before anything is written.
     */
    public void setChildValue(int row, DynamicObjectCollection entity, String propertyName, DynamicObject currentRow) {
        BillDao bill =  this.getBillFromCache();
        String fieldName = "";
        String paramKey = "";
        if ("showebbalance".equals(propertyName)) {
            fieldName = "fshowebbalance";
            paramKey = "IS_SHOWBALANCE";
        }else if (SHOW_CHECK_MEM_PERMISSION.equals(propertyName)) {
            fieldName = "fshowcheckmempermission";
            paramKey = "IS_SHOWCHECKMEMPERMISSION";
        }else if (SHOW_BEYOND_MESSAGE.equals(propertyName)) {
            fieldName = "fshowbeyondmessage";
            paramKey = "IS_SHOWBEYONDMESSAGE";
        }
        CacheServiceHelper.clearShowControlParamByEntityAndParamKey(bill.getNumber(), paramKey);

        if (currentRow != null) {
            // The trailing "!" keeps siblings with a shared prefix out of the match. For current
            // "100!200", the row "100!200!300" is updated but "100!2001" is not.
            String startlongNumber = currentRow.getString("longnumber") + "!";
            String longNumber = currentRow.getString("longnumber");

            // Only rows after the current one are scanned, and the loop runs to the end rather
            // than stopping at the first non-descendant. This relies on descendants following
            // their ancestor in the entry collection. It changes only the in-memory grid rows.
            for(int i = row + 1; i < entity.size(); ++i) {
                DynamicObject rowObj = entity.get(i);
                if (rowObj.getString("longnumber").startsWith(startlongNumber)) {
                    rowObj.set(propertyName, currentRow.getBoolean(propertyName));
                }
            }

            this.getView().updateView("treeentryentity");
            boolean aBoolean = currentRow.getBoolean(propertyName);
            // Snapshots the current row's org id, all three flags, parent, influence flag, long
            // number, administrative org and org number for the insert below.
            ControlParameterModel cpm = new ControlParameterModel(currentRow.getLong("orgid"), currentRow.getBoolean("showebbalance"), currentRow.getBoolean("showcheckmempermission"), currentRow.getBoolean("showbeyondmessage"), currentRow.getLong("parent"), currentRow.getBoolean("isinfluential"), currentRow.getString("longnumber"), currentRow.getString("administrativeorg"), currentRow.getString("orgnumber"));

            // The insert and both updates share one required transaction. Any exception marks it
            // for rollback, logs a failure entry, and surfaces as a KDBizException.
            TXHandle th = TX.required();
            Throwable e = null;
            try{
                // A new eb_controlparameter record is created only when none exists for this org
                // and bill. An existing record is not changed by this method.
                boolean exists = QueryServiceHelper.exists("eb_controlparameter", new QFilter[]{(new QFilter("org", "=", currentRow.getLong("orgid"))).and("bill", "=", bill.getId())});
                if (!exists) {
                    DynamicObject detp = BusinessDataServiceHelper.newDynamicObject("eb_controlparameter");
                    detp.set("orgnumber", cpm.getOrgnumber());
                    detp.set("isinfluential", cpm.isIsinfluential());
                    detp.set("creator", UserUtils.getUserId());
                    detp.set("longnumber", cpm.getLongnumber());
                    detp.set("bill", bill.getId());
                    detp.set("showebbalance", cpm.isShowebbalance());
                    detp.set("showcheckmempermission", cpm.isShowcheckmempermission());
                    detp.set("showbeyondmessage", cpm.isShowbeyondmessage());
                    detp.set("org", cpm.getOrgid());
                    detp.set("name", cpm.getName());
                    detp.set("parent", cpm.getParent());
                    SaveServiceHelper.save(new DynamicObject[]{detp});
                    this.writeLog("save", new MultiLangEnumBridge("保存", "ParamterControlPlugin_3", "epm-eb-formplugin"), new MultiLangEnumBridge("保存成功", "ParamterControlPlugin_4", "epm-eb-formplugin"));
                }
                // Writes the flag to every t_eb_startparamter row of the bill whose long number is
                // below the current one (pattern "100!200!%"), equals it, or has the same org id.
                // This persists the grid cascade.
                String sql = "update t_eb_startparamter set " + fieldName + " = ? where fbillid = ? and (flongnumber like ? or flongnumber = ? or forgid = ?)";
                DB.execute(DBRoute.of("epm"), sql, new Object[]{aBoolean, bill.getId(), startlongNumber + "%", longNumber, cpm.getOrgid()});
                // Re-syncs the org number and long number stored for this org and bill with the
                // values shown in the grid row.
                sql = "update t_eb_startparamter set forgnumber = ?, flongnumber = ?  where fbillid = ? and forgid = ?";
                DB.execute(DBRoute.of("epm"), sql, new Object[]{currentRow.getString("orgnumber"), longNumber, bill.getId(), cpm.getOrgid()});
                writeLog("update", new MultiLangEnumBridge("启用控制参数更新组织相关值成功","ParamterControlPlugin_12","epm-eb-formplugin"), null);
            } catch (Exception ex) {
                th.markRollback();
                writeLog("update", new MultiLangEnumBridge("启用控制参数更新组织相关值失败","ParamterControlPlugin_13","epm-eb-formplugin"), null,false);
                log.error(ex);
                throw new KDBizException(ex.getMessage());
            }finally{
                // Closes the transaction handle on both success and failure paths, so the rollback
                // mark or the commit takes effect.
                if(th != null){
                    if(e != null){
                        try {
                            th.close();
                        } catch (Throwable ex) {
                            e.addSuppressed(ex);
                        }
                    }else {
                        th.close();
                    }
                }
            }


        }
    }

    /**
     * Re-reads the stored flags for the cached bill and resolves all three for every grid row in
     * order, then repaints the grid once. Elapsed milliseconds are logged at error level.
     */
    private void showEntryData2() {
        long st = System.currentTimeMillis();
        int rowIndex = 0;
        DynamicObject rowObj = null;
        DynamicObjectCollection dynamicObjectCollection = this.getControlParamByBillId();
        Map<String, Boolean> ebBalanceMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
        Map<String, Boolean> checkMemPermissionMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
        Map<String, Boolean> beyondMessageMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
        buildParamMap(dynamicObjectCollection, ebBalanceMap, checkMemPermissionMap, beyondMessageMap);
        int size = this.getModel().getEntryEntity(TREENTRYENTITY).size();

        for(; rowIndex < size; ++rowIndex) {
            rowObj = this.getModel().getEntryRowEntity(TREENTRYENTITY, rowIndex);
            this.setControlParamTreeNodeValue(rowObj, ebBalanceMap, "showebbalance");
            this.setControlParamTreeNodeValue(rowObj, checkMemPermissionMap, SHOW_CHECK_MEM_PERMISSION);
            this.setControlParamTreeNodeValue(rowObj, beyondMessageMap, SHOW_BEYOND_MESSAGE);
        }

        this.getView().updateView(TREENTRYENTITY);
        log.error("showEntryData2 use(ms) " + (System.currentTimeMillis() - st));
    }

    /**
     * Fills the caller's three maps in place, keyed by org number. When two records share an org
     * number, the later one wins.
     */
    protected void buildParamMap(DynamicObjectCollection dynamicObjectCollection, Map<String, Boolean> ebBalanceMap, Map<String, Boolean> checkMemPermissionMap, Map<String, Boolean> beyondMessageMap) {
        Iterator iterator = dynamicObjectCollection.iterator();
        while(iterator.hasNext()) {
            DynamicObject dyobj = (DynamicObject)iterator.next();
            ebBalanceMap.put(dyobj.getString("orgnumber"), dyobj.getBoolean("showebbalance"));
            checkMemPermissionMap.put(dyobj.getString("orgnumber"), dyobj.getBoolean("showcheckmempermission"));
            beyondMessageMap.put(dyobj.getString("orgnumber"), dyobj.getBoolean("showbeyondmessage"));

        }
    }

    /**
     * An exact org-number match wins. Otherwise the long-number segments are tried from the
     * nearest ancestor upward, skipping the row's own last segment, and the first ancestor with a
     * stored value wins. Each ancestor that misses first writes row 0's value, so with no match
     * the row ends with row 0's flag. For "A!B!C" with only A stored, B misses and sets row 0's
     * value, then A matches and overwrites it. A single-segment long number leaves the row
     * unchanged.
     */
    private void setControlParamTreeNodeValue(DynamicObject rowObj, Map<String, Boolean> controlParamMap, String controlParam) {
        if (controlParamMap.containsKey(rowObj.getString("orgnumber"))) {
            rowObj.set(controlParam, controlParamMap.get(rowObj.getString("orgnumber")));
        } else {
            String longnumber = rowObj.getString("longnumber");
            String[] split = longnumber.split("!");
            if (split.length >= 2) {
                for(int k = split.length - 2; k >= 0; --k) {
                    if (controlParamMap.containsKey(split[k])) {
                        rowObj.set(controlParam, controlParamMap.get(split[k]));
                        break;
                    }

                    // Row 0 is read at this point. When called from showEntryData2, row 0 has
                    // already been resolved by the time later rows fall back to it.
                    rowObj.set(controlParam, this.getModel().getEntryRowEntity(TREENTRYENTITY, 0).getBoolean(controlParam));
                }
            }

        }
    }

    /**
     * Loads the influence flag, the three flags, the org number and the org for every
     * eb_controlparameter record of the cached bill. Fails when no bill is cached.
     */
    private DynamicObjectCollection getControlParamByBillId() {
        BillDao bill =  this.getBillFromCache();
        QFilter qcf = new QFilter("bill", "=", bill.getId());
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("eb_controlparameter", "isinfluential,showebbalance,showcheckmempermission,showbeyondmessage,orgnumber,org", new QFilter[]{qcf});
        return dynamicObjectCollection;
    }

    /**
     * Only Button sources are handled. The flag maps are built for every button, before the key is
     * checked. imageup and imagedown step through the bill-tree search results. orgimageup and
     * orgimagedown step back and forth through the organisation search using the cached "entry"
     * root.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (evt.getSource() instanceof Button) {
            DynamicObjectCollection dynamicObjectCollection = this.getControlParamByBillId();
            Map<String, Boolean> ebBalanceMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
            Map<String, Boolean> checkMemPermissionMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
            Map<String, Boolean> beyondMessageMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
            buildParamMap(dynamicObjectCollection, ebBalanceMap, checkMemPermissionMap, beyondMessageMap);
            AuthorOrgTreeNode root;
            switch (key) {
                case "imageup":
                    TreeSearchUtil.getLeftOrRight(this.getPageCache(),this.getView(),new TreeSearchUtil.TreeSearchParam(TREEVIEW, "tree", TreeSearchUtil.SearchBtnStatus.LEFT));
                    break;
                case "imagedown":
                    TreeSearchUtil.getLeftOrRight(this.getPageCache(),this.getView(),new TreeSearchUtil.TreeSearchParam(TREEVIEW, "tree", TreeSearchUtil.SearchBtnStatus.RIGHT));
                    break;
                case "orgimageup":
                    root = (AuthorOrgTreeNode) SerializationUtils
                            .deSerializeFromBase64(this.getPageCache().get("entry"));
                    new LazyTreeContainer(this.getModel(), this.getView(), new ParamterControlLazyTreeHandler(this.getBillFromCache().getName())
                            .setBalanceMap(ebBalanceMap).setCheckMemPermissionMap(checkMemPermissionMap)
                            .setBeyondMessageMap(beyondMessageMap).setLoadHandler(this)
                            .setVirtualModel(!isFullLoad()), (ITreeNode) root).searchBefore();
                    break;
                case "orgimagedown":
                    root = (AuthorOrgTreeNode) SerializationUtils
                            .deSerializeFromBase64(this.getPageCache().get("entry"));
                    new LazyTreeContainer(this.getModel(), this.getView(), new ParamterControlLazyTreeHandler(this.getBillFromCache().getName())
                            .setBalanceMap(ebBalanceMap).setCheckMemPermissionMap(checkMemPermissionMap)
                            .setBeyondMessageMap(beyondMessageMap).setLoadHandler(this)
                            .setVirtualModel(!isFullLoad()), (ITreeNode) root).searchNext();
                    break;
            }

        }
    }

    /**
     * On grid expansion, finds the row's node in the cached organisation tree. If its only child
     * is the placeholder, the children are fetched in lazy mode, the branch is rebuilt with new
     * placeholders, and the root is re-cached. The container is then asked to render the children.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        AuthorOrgTreeNode root = (AuthorOrgTreeNode) SerializationUtils
                .deSerializeFromBase64(this.getPageCache().get("entry"));
        String entryKey = ((TreeEntryGrid)evt.getSource()).getEntryKey();
        int rowIndex = evt.getRowKey();
        DynamicObject row = this.getModel().getEntryRowEntity(entryKey, rowIndex);
        long nodeId = row.getLong("id");
        AuthorOrgTreeNode currentNode = (AuthorOrgTreeNode) LazyTreeUtils.getChildNodeByNodeId(nodeId, (ITreeNode) root);
        if(currentNode != null
                && currentNode.getChildren() != null
                && currentNode.getChildren().size() == 1
                && IDUtils.isNull(currentNode.getChildren().get(0).getId())) {
            // Always queries in lazy mode, whatever isFullLoad returns. Clearing the children
            // removes the placeholder before the real children are added.
            DynamicObjectCollection docs = AuthorOrgTreeNodeBuilder.getAuthorOrgDynaexcute(currentNode.getId(), false);
            currentNode.getChildren().clear();
            AuthorOrgTreeNodeBuilder.getAuthorOrgTreeNodeexcutebrance(currentNode, this.getView(), "eb_parametercontrolset", this.permItems, docs);
            fillDefaultChild(currentNode);
            this.getPageCache().put("entry", SerializationUtils.serializeToBase64(root));
        }
        DynamicObjectCollection dynamicObjectCollection = this.getControlParamByBillId();
        Map<String, Boolean> ebBalanceMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
        Map<String, Boolean> checkMemPermissionMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
        Map<String, Boolean> beyondMessageMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
        buildParamMap(dynamicObjectCollection, ebBalanceMap, checkMemPermissionMap, beyondMessageMap);
        new LazyTreeContainer(this.getModel(), this.getView(), new ParamterControlLazyTreeHandler(this.getBillFromCache().getName())
                .setBalanceMap(ebBalanceMap).setCheckMemPermissionMap(checkMemPermissionMap)
                .setBeyondMessageMap(beyondMessageMap).setLoadHandler(this)
                .setVirtualModel(!isFullLoad()), (ITreeNode) root).queryTreeNodeChildren(evt);
    }

    /**
     * Walks the ancestor ids returned for currNodeId downward from rootNode, each looked up
     * beneath the previous node. Already-loaded ancestors are removed, and the walk stops at the
     * first node whose children are null or only the placeholder. A missing node or a leaf clears
     * the list, so nothing is loaded.
     */
    public void loadTreeNodeChildren(Long currNodeId, ITreeNode rootNode) {
        List<Long> parentIds = AuthorOrgTreeNodeBuilder.getAuthorOrgParentIds(currNodeId);
        if(parentIds == null || parentIds.isEmpty()){
            return;
        }
        ITreeNode currentNode = rootNode;
        Iterator<Long> pit = parentIds.iterator();
        while(pit.hasNext()) {
            currentNode =LazyTreeUtils.getChildNodeByNodeId(pit.next(), currentNode);
            if(currentNode == null || currentNode.isLeaf()) {
                parentIds.clear();
                break;
            }
            if(currentNode.getChildren() == null
                    ||currentNode.getChildren().size() == 1
                    && IDUtils.isNull(currentNode.getChildren().get(0).getId())){
                break;
            }
            // The id at which the walk stopped is kept in the list. For ids [1, 5, 9] with node 1
            // loaded and node 5 holding a placeholder, the list ends as [5, 9].
            pit.remove();
        }
        if(!parentIds.isEmpty()){
            DynamicObjectCollection docs = null;
            // Rows for every remaining id are merged into the first non-null result, then the
            // whole set is built in one pass under the node where the walk stopped.
            for(Long parentId : parentIds) {
                DynamicObjectCollection c = AuthorOrgTreeNodeBuilder.getAuthorOrgDynaexcute(parentId, false);
                if(c != null) {
                    if(docs == null){
                        docs = c;
                    } else {
                        docs.addAll(c);
                    }
                }
            }
            if(currentNode != null && currentNode.getChildren() != null){
                currentNode.getChildren().clear();
            }
            AuthorOrgTreeNodeBuilder.getAuthorOrgTreeNodeexcutebrance((AuthorOrgTreeNode) currentNode, this.getView(), "eb_parametercontrolset", this.permItems,docs);
            fillDefaultChild((AuthorOrgTreeNode) currentNode);
            this.getPageCache().put("entry", SerializationUtils.serializeToBase64(rootNode));
            DynamicObjectCollection dynamicObjectCollection = this.getControlParamByBillId();
            Map<String, Boolean> ebBalanceMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
            Map<String, Boolean> checkMemPermissionMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
            Map<String, Boolean> beyondMessageMap = new HashMap<String, Boolean>(dynamicObjectCollection.size());
            DynamicObjectCollection allRows = this.getModel().getEntryEntity(TREENTRYENTITY);
            // Looks for the grid row showing the rebuilt node and replays an expansion on it with
            // a synthetic event. The event carries the node's parent id, its own id and the row
            // index, so the container renders the new children.
            for(int i = 0; i < allRows.size(); i++) {
                DynamicObject doj = allRows.get(i);
                if(currentNode != null && currentNode.getId().equals(doj.getLong("id"))){
                    TreeNodeEvent evt = new TreeNodeEvent(this.getControl(TREENTRYENTITY), currentNode.getParentId(), currentNode.getId());
                    evt.setRowKey(i);
                    buildParamMap(dynamicObjectCollection, ebBalanceMap, checkMemPermissionMap, beyondMessageMap);
                    new LazyTreeContainer(this.getModel(), this.getView(), new ParamterControlLazyTreeHandler(this.getBillFromCache().getName())
                            .setBalanceMap(ebBalanceMap).setCheckMemPermissionMap(checkMemPermissionMap)
                            .setBeyondMessageMap(beyondMessageMap).setLoadHandler(this)
                            .setVirtualModel(!isFullLoad()), rootNode).queryTreeNodeChildren(evt);
                }
            }
        }


    }

    /**
     * Starts a modal real-time job that cannot be stopped or sent to the background. The job runs
     * ViewPluginAsyncDefaultTask with this page id, this class name and the action id
     * "updateOrgStructure" that asyncTask matches. The close callback id is
     * DEFAULT_ASYNC_CLOSE_CALLBACK.
     */
    private void updateOrgStructure() {
        new RealTimeJobBuilder()
                .setCanStop(false)
                .setShowClose(true)
                .setCanBackground(false)
                .setJobTitle(ResManager.loadKDString("解析数据中，请勿关闭页面。", "ErpSchemeReceiveMainHelper_1", "epm-eb-formplugin", new Object[0]))
                .setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
                .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(this.getView().getPageId(), this.getClass().getName(), true, "updateOrgStructure")))
                .showForm(this, new CloseCallBack(this, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
    }

    /**
     * For "updateOrgStructure", collects every distinct org id in t_eb_startparamter. It then
     * reads their long numbers from bos_adminorg_structure for tree type "01" and rewrites
     * forgnumber and flongnumber for those orgs, then refreshes the page. An empty table ends the
     * task before any query.
     */
    @Override
    public void asyncTask(String actionIdString, Map<String,Object> paramMap){
        if("updateOrgStructure".equals(actionIdString)){
            SqlBuilder sql = new SqlBuilder();
            sql.append("select distinct forgid from t_eb_startparamter", new Object[]{});
            Collection<Map<String, Object>> list = SqlBatchUtils.batchQuery(sql);
            if(list == null || list.isEmpty()){
                return;
            }
            Set<Long> orgIds = new HashSet<>(list.size());
            list.forEach(f-> orgIds.add(IDUtils.toLong(f.get("forgid"))));
            String entityNumber = "bos_adminorg_structure";
            QFBuilder builder1 = QFBuilder.newQFilter();
            builder1.add(new QFilter("org.id","in",orgIds));
            builder1.add(new QFilter("view.treetype","=","01"));
            List<Object[]> paramList = new ArrayList<>(orgIds.size());
            try(DataSet ds = QueryServiceHelper.queryDataSet("queryorgstructure", entityNumber,
                    "org.id,longnumber", builder1.toArray(), null)){
                while (ds != null && ds.hasNext()){
                    Row row = ds.next();
                    String longnumber = row.getString("longnumber");
                    String[] lns = longnumber.split("!");
                    // The org number is the last long-number segment, so "100!200!300" stores
                    // "300". An org with several structure rows gets one update per row, applied
                    // in batch order.
                    paramList.add( new Object[] {lns[lns.length - 1],longnumber,row.getLong("org.id")});
                }
            }

            // Unlike setChildValue, this update is not restricted by fbillid, so every bill's rows
            // for the org are rewritten.
            DB.executeBatch(BgBaseConstant.epm, "update t_eb_startparamter set forgnumber = ?, flongnumber = ?  where forgid = ? ", paramList);
            // A synthetic "refresh" toolbar click rebuilds the bill tree and refocuses the cached
            // bill once the update has run.
            ItemClickEvent evt = new ItemClickEvent(this.getControl("toolbarap"), "refresh", null);
            itemClick(evt);
        }

    }




}
