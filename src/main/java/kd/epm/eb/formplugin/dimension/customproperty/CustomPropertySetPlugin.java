/*
 * Lets a user maintain the custom properties of one dimension in one model, and the values of each
 * property. The model and dimension ids arrive as show parameters and are copied into the page
 * cache, which every later query reads. A left tree lists the properties under a root node with id
 * "0", and a bill list shows the values of the focused property. The tree is also kept
 * Base64-serialized in the page cache so that property types can be looked up on later requests.
 * Toolbar buttons open modal forms or the import page, whose close callbacks rebuild the tree or
 * refresh the list. Deletes run reference checks, ask for confirmation, and delete inside the
 * confirm callback; export writes an xlsx workbook and sends it to the client as a download.
 */
package kd.epm.eb.formplugin.dimension.customproperty;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.business.templateperm.TemplatePermServiceHelper;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.dimension.property.PropertyEnum;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.PropValueChangeEvent;
import kd.epm.eb.common.permission.MembPermRecordUtil;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.cube.dimension.ImportAndExport.CustomEntity;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.spread.utils.DimPropertyHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Acts as the bill list's filter and data-provider listener, so the list always shows only values
 * of the focused tree node and carries an ERP-control flag column.
 */
public class CustomPropertySetPlugin extends MainSubAbstractFormPlugin implements SetFilterListener, CreateListDataProviderListener {
    private static final String TREEVIEW = "treeviewap";
    private static final String ADD_PROPERTY = "addproperty";
    private static final String EDIT_PROPERTY = "editproperty";
    private static final String DEL_PROPERTY = "delproperty";
    private static final String MOVE_UP = "moveup";
    private static final String MOVE_DOWN = "movedown";
    private static final String ADD_VALUE = "addvalue";
    private static final String DEL_VALUE = "delvalue";
    private static final String REFRESH = "refresh";
    private static final String IMPORT = "import";
    private static final String EXPORT = "export";
    /**
     * Close-callback action id for the import page; closedCallBack matches it to decide whether to
     * rebuild the tree.
     */
    private static final String IMPORTPAGE = "importPage";
    private static final String DIMENSION = "dimensionId";
    private static final String MODEL = "model";
    /**
     * Close-callback action id shared by the add and edit property forms.
     */
    private static final String ADD_PROPERTY_CLOSECALLBACK = "addPorpertycallback";
    /**
     * Page-cache key for the id of the focused tree node; setFilter and openPropValuePage read it
     * instead of the live tree state.
     */
    private static final String FOCUSNODEID = "focusNodeId";
    private static final String PRE_FOCUSNODEID = "pre_focusNodeId";
    private static final String BILLLISTAP = "billlistap";
    private static final Log log = LogFactory.getLog(CustomPropertySetPlugin.class);
    /**
     * Fallback limit on properties per dimension, used when the form field "maxnum" is null or 0.
     */
    public static final int MAX_PROPERTY_SIZE = 50;

    @Override
    public void initialize() {
        super.initialize();

        // Tree clicks only forward to treeOnClick, which keeps the cached focus id, the
        // value-button panel and the list in step.
        TreeView tree = (TreeView) getView().getControl(TREEVIEW);
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                treeOnClick(tree);
            }
        });
        BillList billList = getControl(BILLLISTAP);
        billList.addCreateListDataProviderListener(this);
        // beforeCreateListColumns is hooked here by method reference rather than by an override.
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        billList.addSetFilterListener(this);
        // Hyperlink clicks on list rows reach hyperLinkClick, which opens the value for editing.
        billList.addHyperClickListener(this);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on "toolbarap" reach itemClick, where only "btnconfirm" is handled.
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(ADD_PROPERTY, EDIT_PROPERTY, DEL_PROPERTY, MOVE_UP, MOVE_DOWN, ADD_VALUE, DEL_VALUE, REFRESH, IMPORT, EXPORT);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both ids come from the caller's custom parameters; if either is missing the form shows a
        // tip and leaves the page cache empty, so getModelId and getDimensionId then return 0.
        Long dimensionId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam(DIMENSION));
        Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam(MODEL));
        if (IDUtils.isNull(dimensionId) || IDUtils.isNull(modelId)) {
            getView().showTipNotification(ResManager.loadKDString("体系或维度不存在，请返回后重试。", "CustomPropertySetPlugin_0", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The ids must be cached before initErpControlVisible and initTree, because both read them
        // back through getModelId and getDimensionId.
        this.getPageCache().put(DIMENSION, dimensionId.toString());
        this.getPageCache().put(MODEL, modelId.toString());

        initErpControlVisible();

        initTree(null);
    }

    private void initErpControlVisible(){
        // The "iserpcontrol" control is shown only when the model has ERP control at all.
        getView().setVisible(ErpMappingRelationService.getInstance().isExistErpControl(getModelId()), new String[]{"iserpcontrol"});
    }

    protected void treeOnClick(TreeView tree) {
        // The focus comes from the live tree state; a null focus leaves the cache, the buttons and
        // the list untouched.
        String nodeId = tree.getTreeState().getFocusNodeId();
        if (nodeId==null){
            return;
        }
        // The old focus is kept as the previous one before the new id is stored, and FOCUSNODEID
        // must be written before refreshList because setFilter reads it.
        this.getPageCache().put(PRE_FOCUSNODEID,this.getPageCache().get(FOCUSNODEID));
        this.getPageCache().put(FOCUSNODEID,nodeId);
        showOrHideBtn(nodeId);
        refreshList();
    }

    /**
     * Hides the value buttons panel for date and text properties; any other type, including ""
     * when the node carries no DynamicObject, leaves it visible.
     */
    private void showOrHideBtn(String nodeId) {
        //日期类型属性和文本属性不可新增、编辑、删除属性值
        String type = getCurrPropType(nodeId);
        boolean visible = false;
        if (!PropertyEnum.DATE.getType().equals(type) && !PropertyEnum.TEXT.getType().equals(type)) {
            visible = true;
        }
        getView().setVisible(visible, new String[]{"flexpanelap5"});
    }

    /**
     * Deserializes the cached tree on each call and reads "type" from the node's data; it returns
     * "" when no tree is cached or the node data is not a DynamicObject, such as a node built
     * without data.
     */
    private String getCurrPropType(String nodeId) {
        TreeNode root = getCacheTree();
        if (root!=null) {
            TreeNode treeNode = root.getTreeNode(nodeId);
            Object nodeData = treeNode.getData();
            if (nodeData instanceof DynamicObject)
                return ((DynamicObject) nodeData).getString("type");
        }
        return "";
    }

    /**
     * Rebuilds the tree from the dimension's properties, caches it, replaces the view's nodes and
     * expands the root. With no nodeId it focuses the first property, or the root when there is
     * none; otherwise it focuses the given node, for example the one just moved or saved.
     */
    private void initTree(String nodeId) {
        TreeNode root = createRootNode();
        // The fields queried here include "type", which the cached tree later supplies to
        // getCurrPropType.
        DynamicObjectCollection properties = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertys(getModelId(), getDimensionId(), "id,number,name,dseq,type");
        TreeNode tree = createTree(root, properties);
        cacheTree(tree);
        TreeView treeView = this.getControl(TREEVIEW);
        treeView.deleteAllNodes();
        treeView.addNode(tree);
        treeView.expand("0");
        if (StringUtils.isEmpty(nodeId)) {
            if (null == root.getChildren() || root.getChildren().size() <= 0)
                treeView.focusNode(root);
            else
                treeView.focusNode(root.getChildren().get(0));

        } else {
            TreeNode node = tree.getTreeNode(nodeId, 5);
            treeView.focusNode(node);
        }
        // Called explicitly because focusing a node in code does not run the click listener, and
        // the cache, buttons and list must follow the new focus.
        treeOnClick(treeView);

    }

    private void cacheTree(TreeNode tree) {
        // Stored as a Base64 string because the page cache keeps only strings and the tree must
        // outlive this request.
        this.getPageCache().put("tree", SerializationUtils.serializeToBase64(tree));
    }

    private TreeNode getCacheTree() {
        if (this.getPageCache().get("tree") != null) {
            return SerializationUtils.deSerializeFromBase64(this.getPageCache().get("tree"));
        } else return null;
    }

    /**
     * Dispatches the property and value buttons by control key. The focused node id is read once,
     * before the switch, and handed to the branch that needs it.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        TreeView tree = (TreeView) getControl(TREEVIEW);
        String nodeId = tree.getTreeState().getFocusNodeId();
        switch (key) {
            case ADD_PROPERTY://新增属性
                //判断是否已超过允许新增的自定义属性上限
                DynamicObjectCollection dynamicObjects = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertys(getModelId(), getDimensionId(), "id");
                Integer maxnum = (Integer) getModel().getValue("maxnum");
                // Example: maxnum 0 becomes 50; with 50 properties already present, 50 >= 50
                // blocks the add, rebuilds the tree and shows the limit.
                if (maxnum==null||maxnum.equals(0)){
                    maxnum = MAX_PROPERTY_SIZE;
                }
                if (dynamicObjects!=null&&dynamicObjects.size()>=maxnum){
                    initTree(null);
                    getView().showTipNotification(ResManager.loadResFormat("最多允许新增%1个自定义属性。","CustomPropertySetPlugin_1","epm-eb-formplugin",new Object[]{maxnum}));
                    return;
                }
                openPropertyPage(null, ADD_PROPERTY);
                break;
            case EDIT_PROPERTY://编辑属性
                openPropertyPage(nodeId, EDIT_PROPERTY);
                break;
            case DEL_PROPERTY://删除属性
                beforeDeleteProperty(nodeId);
                break;
            case MOVE_UP://上移
                moveUp(nodeId);
                // The main/sub sign is updated after every move request, including one that was
                // refused by a tip.
                updateMainSubSign();
                break;
            case MOVE_DOWN://下移
                moveDown(nodeId);
                updateMainSubSign();
                break;
            case ADD_VALUE://新增属性值
                // Values belong to one property, so an empty focus or the root "0" is refused
                // before the value form opens.
                if (StringUtils.isEmpty(nodeId)||"0".equals(nodeId)){
                    getView().showTipNotification(ResManager.loadKDString("请选择一条自定义属性。", "CustomPropertySetPlugin_3", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                openPropValuePage(null);
                break;
            case DEL_VALUE://删除属性值
                beforeDelete();
                break;
            case REFRESH://刷新
                refreshList();
                break;
            case IMPORT://导入
                openImportPage();
                break;
            case EXPORT://导出
                exportData();
                break;
            default:
                break;
        }

    }

    /**
     * Runs the checks one by one and stops at the first that fails: the property still has values,
     * a template refers to it, a member quote refers to it, or ERP controls it. Only then does it
     * ask for confirmation; the delete itself runs in confirmCallBack under the id
     * "delete_property".
     */
    private void beforeDeleteProperty(String nodeId) {
        if (StringUtils.isEmpty(nodeId) || StringUtils.equals("0", nodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条自定义属性。", "CustomPropertySetPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String msg = beforedelProperty(nodeId);
        if (StringUtils.isNotEmpty(msg)) {
            getView().showTipNotification(msg);
            return;
        }
        //提示是否被模板引用
        msg = DimPropertyHelper.beforeDelPropertyByQuoteTemplate(nodeId);
        if (StringUtils.isNotEmpty(msg)) {
            getView().showTipNotification(msg);
            return;
        }

        //是否被引用
        QuoteCheckResult quoteCheckResult = MemberQuote.get().checkQuoteResult(new CheckQuote(getModelId(), 0L, Sets.newHashSet(IDUtils.toLong(nodeId)), MemberTypeEnum.ATTRIBUTE));
        if (quoteCheckResult.isHasQuote()) {
            this.getView().showMessage(ResManager.loadKDString("自定义属性已被引用，不可删除。", "CustomPropertySetPlugin_40", "epm-eb-formplugin", new Object[0])
                    , quoteCheckResult.getMsg(), MessageTypes.Default);
            return;
        }

        //ERP控制判断
        if (isErpControlPropId(nodeId)) {
            getView().showTipNotification(FormPluginTipUtils.erpControlProp_forBidDel());
            return;
        }

        this.getView().showConfirm(ResManager.loadKDString("是否删除所选自定义属性，请确认。", "CustomPropertySetPlugin_2", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_property", this));

    }

    private boolean isErpControlPropId(String propId) {
        // Asks whether this property id is held by an ERP mapping for the custom-property entity
        // of the current model.
        return ErpMappingRelationService.getInstance().isErpControlId(getModelId(), BizEntityLoadProperty.CUSTOM_PROPERTY.getEntityNumber(), IDUtils.toLong(propId));
    }

    private Set<Long> getErpControlPropValueIds(Set<Long> propValIds) {
        // The entity number is suffixed with "_" and the live focused node id, so the value ids
        // are checked against the current property only. Callers treat any returned id as
        // ERP-controlled.
        return ErpMappingRelationService.getInstance().getControlledIds(getModelId(), BizEntityLoadProperty.CUSTOM_PROPERTY_VALUE.getEntityNumber() + "_" + getCurNodeId(), propValIds);
    }

    /**
     * Swaps dseq with the nearest property before it in the same dimension and saves both rows in
     * one call. Example: dseq 3 with a neighbour at 2 ends at 2, and the neighbour at 3. The tree
     * is then rebuilt with the moved property still focused.
     */
    private void moveUp(String id) {
        if (StringUtils.isEmpty(id) || StringUtils.equals("0", id)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条自定义属性。", "CustomPropertySetPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String memberformkey = "eb_customproperty";
        // The new empty object is only used to learn the entity type name for loading the stored
        // row.
        DynamicObject pro1 = BusinessDataServiceHelper.newDynamicObject(memberformkey);
        pro1 = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(pro1.getDynamicObjectType().getName()));
        // getDseq returns 1 when the row is not found, so a missing property is also reported as
        // already first.
        int seq = getDseq(Long.parseLong(id), memberformkey);
        if (seq == 1) {
            getView().showTipNotification(ResManager.loadKDString("当前自定义属性位置已经是第一行。", "CustomPropertySetPlugin_4", "epm-eb-formplugin", new Object[0]));
            return;
        }
        QFilter qf1 = new QFilter("dseq", "<", pro1.getInt("dseq"));
        QFilter qf2 = new QFilter("dimension", "=", getDimensionId());
        //取上一条记录位置
        QFilter[] filters = new QFilter[]{qf1,qf2};
        // Sorted by dseq descending with a limit of 1, this returns the property directly above.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), memberformkey, "id,dseq", filters, "dseq desc", 1);
        // A dseq of 0 does nothing here and shows no tip.
        if (seq != 0) {
            if (dcs != null && dcs.size() > 0) {
                DynamicObject pro2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(pro1.getDynamicObjectType().getName()));
                int selectseq = pro1.getInt("dseq");
                int movedseq = pro2.getInt("dseq");
                pro2.set("dseq", selectseq);
                pro1.set("dseq", movedseq);
                try {
                    SaveServiceHelper.save(pro1.getDataEntityType(), new Object[]{pro1, pro2});
                } catch (Exception e) {
                }
                initTree(id);
            } else {
                getView().showTipNotification(ResManager.loadKDString("当前自定义属性位置已经是第一行。", "CustomPropertySetPlugin_4", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Mirror of moveUp: swaps dseq with the nearest property after it in the same dimension. The
     * bottom check compares against the largest dseq in the whole dimension.
     */
    private void moveDown(String id) {
        if (StringUtils.isEmpty(id) || StringUtils.equals("0", id)) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条自定义属性。", "CustomPropertySetPlugin_3", "epm-eb-formplugin", new Object[0]));
            return;
        }
        String memberformkey = "eb_customproperty";
        DynamicObject pro1 = BusinessDataServiceHelper.newDynamicObject(memberformkey);
        pro1 = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(pro1.getDynamicObjectType().getName()));
        int seq = getDseq(Long.parseLong(id), memberformkey);
        int maxseq = this.getMaxDSeq();//当前最大值
        if (seq == maxseq) {
            getView().showTipNotification(ResManager.loadKDString("当前自定义属性位置已经是最后一行。", "CustomPropertySetPlugin_5", "epm-eb-formplugin", new Object[0]));
            return;
        }
        QFilter qf1 = new QFilter("dseq", ">", pro1.getInt("dseq"));
        QFilter qf2 = new QFilter("dimension", "=", getDimensionId());
        //取下一条记录位置
        QFilter[] filters = new QFilter[]{qf2,qf1};
        // Ascending dseq with a limit of 1 gives the property directly below.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), memberformkey, "id,dseq", filters, "dseq", 1);
        if (dcs != null && dcs.size() > 0) {
            DynamicObject pro2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(pro1.getDynamicObjectType().getName()));
            int selectseq = pro1.getInt("dseq");
            int movedseq = pro2.getInt("dseq");
            pro2.set("dseq", selectseq);
            pro1.set("dseq", movedseq);
            try {
                SaveServiceHelper.save(pro1.getDataEntityType(), new Object[]{pro1, pro2});
            } catch (Exception e) {
            }
            initTree(id);
        } else {
            getView().showTipNotification(ResManager.loadKDString("当前自定义属性位置已经是最后一行。", "CustomPropertySetPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Queries every dseq of the dimension in descending order and returns the first; it returns 0
     * when there are none or the query returns null. The filter is on dimension only.
     */
    public int getMaxDSeq() {
        QFilter fdimenId =new QFilter("dimension", "=", getDimensionId());
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "eb_customproperty", "dseq", filters, "dseq desc");
        if (dcs != null) {
            if (dcs.size() == 0) {
                return 0;
            }
            return dcs.get(0).getInt("dseq");
        } else
            return 0;
    }

    /**
     * Returns the dseq of the one matching row, or 1 when the id matches no row or more than one.
     */
    private int getDseq(long id, String entityId) {
        QFilter propertyQf = new QFilter("id", "=", id);
        QFilter[] filters = new QFilter[]{propertyQf};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, "dseq", filters, "dseq");
        if (dcs != null && dcs.size() == 1) {
            return dcs.get(0).getInt("dseq");
        } else {
            return 1;
        }
    }

    private void deleteProperty(String nodeId) {
        // The template check is repeated after the confirm dialog, just before the property is
        // deleted.
        String msg = DimPropertyHelper.beforeDelPropertyByQuoteTemplate(nodeId);
        if (StringUtils.isNotEmpty(msg)) {
            getView().showTipNotification(msg);
            return;
        }
        try {
            DimensionPropertyServiceHelper.getInstance().deleteProperty(new Object[]{nodeId});
            // 记录日志
            MultiLangEnumBridge opName = new MultiLangEnumBridge("删除自定义属性", "CustomPropertySetPlugin_41", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("自定义属性删除成功。", "CustomPropertySetPlugin_42", "epm-eb-formplugin");
            writeLog("delete", opName, opDesc);
            // On success the tree is rebuilt with no node id, so focus moves to the first
            // remaining property or the root.
            initTree(null);
            getView().showSuccessNotification(ResManager.loadKDString("删除成功", "CustomPropertySetPlugin_6", "epm-eb-formplugin", new Object[0]));
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "delete-customProperty", ex);
        } finally {
            // The property cache version is bumped in finally, so it changes whether the delete
            // worked or failed.
            MemberPropCacheService.updateVersion(getModelId(), getDimensionId());
        }
    }

    /**
     * @param nodeId id
     * @return 自定义属性有值 不能删除！
     */
    private String beforedelProperty(String nodeId) {
        String msg = "";
        //判断自定义属性有没有值
        boolean isExist = DimensionPropertyServiceHelper.getInstance().checkPropertyExistValue(Long.parseLong(nodeId));
        if (isExist) {
            msg = ResManager.loadKDString("选中的自定义属性含有属性值，无法删除。", "CustomPropertySetPlugin_7", "epm-eb-formplugin", new Object[0]);
        }
        return msg;
    }

    /**
     * Collects the selected value ids, then refuses if they are quoted anywhere in the model,
     * quoted within this dimension, referenced by a custom property, or ERP-controlled. Otherwise
     * it asks for confirmation under "delete_propertyValue".
     */
    private void beforeDelete() {
        ListSelectedRowCollection selectedRows = ((BillList) getControl(BILLLISTAP)).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择至少一行数据。", "CustomPropertySetPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }
        // The ids go into a set, so a row selected twice is checked once.
        Set<Long> propValueIds = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toSet());
        //检查属性值是否被关联引用
        String checkRefMsg = CustomPropertyUtils.checkRefCustomPropertyValue(propValueIds);

        //先从全局找引用
        QuoteCheckResult quoteCheckResult = MemberQuote.get().checkQuoteResult(new CheckQuote(getModelId(), 0L, propValueIds, MemberTypeEnum.ATTRIBUTEVALUE));

        if (!quoteCheckResult.isHasQuote()) {
            //再从当前维度范围
            long dimensionId = IDUtils.toLong(this.getPageCache().get(DIMENSION));
            // The dimension scope is checked only when the model-wide check found nothing, so one
            // quote result decides the message below.
            quoteCheckResult = MemberQuote.get().checkQuoteResult(new CheckQuote(getModelId(), dimensionId, propValueIds, MemberTypeEnum.ATTRIBUTEVALUE));
        }

        if (quoteCheckResult.isHasQuote()) {
            this.getView().showMessage(ResManager.loadKDString("自定义属性值已被引用，不可删除。", "CustomPropertySetPlugin_39", "epm-eb-formplugin", new Object[0])
                    , quoteCheckResult.getMsg(), MessageTypes.Default);
            return;
        }
        if (StringUtils.isNotEmpty(checkRefMsg)) {
            getView().showTipNotification(checkRefMsg);
            return;
        }
        if (!getErpControlPropValueIds(propValueIds).isEmpty()) {
            getView().showTipNotification(FormPluginTipUtils.erpControlPropVal_forBidDel());
            return;
        }

        getView().showConfirm(ResManager.loadKDString("是否删除所选属性值，请确认。", "CustomPropertySetPlugin_9", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_propertyValue", this));
    }

    /**
     * Acts only on a Yes answer. The focused node is read from the tree when the dialog closes, so
     * the property deleted is whichever one is focused at that moment.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();

        TreeView tree = (TreeView) getControl(TREEVIEW);
        String nodeId = tree.getTreeState().getFocusNodeId();

        if ("delete_propertyValue".equals(key) && MessageBoxResult.Yes.equals(evt.getResult()))
            deleteEntryRow();
        else if ("delete_property".equals(key) && (MessageBoxResult.Yes.equals(evt.getResult())))
            deleteProperty(nodeId);

        // For these callback ids answered Yes, the main/sub sign is updated after any delete above
        // has run.
        Set<String> sets = Sets.newHashSet("delete_propertyValue","savePropertyValue","savePropertyValBfeClick","delete_property","saveBeforeClose");
        if (sets.contains(key) && MessageBoxResult.Yes.equals(evt.getResult())) {
            //更新主子模型标识
            updateMainSubSign();
        }
    }

    /**
     * Needs the caller's custom params memberId (non-zero), dataMeta and membernumber. It finds
     * the records of entity dataMeta with the same number in every sub model of the current model
     * and passes their ids to updateSubSign with "3"; with no sub models or no matches it does
     * nothing.
     */
    private void updateMainSubSign() {
        Long memberId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("memberId"));
        String dataMeta = (String) getView().getFormShowParameter().getCustomParam("dataMeta");
        String membernumber = (String) getView().getFormShowParameter().getCustomParam("membernumber");
        if (memberId!=0L && StringUtils.isNotEmpty(dataMeta)&& StringUtils.isNotEmpty(membernumber)){
            Long modelId = getModelId();
            BgmdMainSubControlHelper instance = BgmdMainSubControlHelper.getInstance();
            Set<Long> allSubIds = instance.getAllSubIds(modelId);
            if (CollectionUtils.isNotEmpty(allSubIds)){
                QFilter qFilter = new QFilter("number", "=", membernumber);
                qFilter.and("model","in",allSubIds);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(dataMeta, "id", qFilter.toArray());
                if (CollectionUtils.isNotEmpty(dynamicObjects)){
                    // Collected into a set, so an id that appears twice is updated once.
                    Set<Long> ids = new HashSet<>(16);
                    dynamicObjects.forEach(e->{
                        ids.add(e.getLong("id"));
                    });
                    instance.updateSubSign(dataMeta, "3", ids);
                }
            }
        }

    }

    /**
     * Reads the list selection again when the confirmation comes back and deletes those values
     * together with their permission records and template allocations.
     */
    private void deleteEntryRow() {
        ListSelectedRowCollection selectedRows = ((BillList) getControl(BILLLISTAP)).getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            getView().showTipNotification(ResManager.loadKDString("请选择至少一行数据。", "CustomPropertySetPlugin_8", "epm-eb-formplugin", new Object[0]));
            return;
        }
        List<Long> ids = selectedRows.stream().map(v -> IDUtils.toLong(v.getPrimaryKeyValue().toString())).collect(Collectors.toList());
        // TX.required wraps the value delete and both cleanups; any exception marks rollback, is
        // logged and rethrown as KDBizException, so they commit or roll back together.
        try (TXHandle txHandle = TX.required("delPropVals")) {
            try {
                DeleteServiceHelper.delete("eb_custompropertyvalue", new QFilter[]{new QFilter("id", "in", ids)});
                //删除一行数据后，需要删除属性值关联的权限数据
                //参照层级
                MembPermRecordUtil.dealPermRecordAndVerByPropValIds(getModelId(), getDimensionId(), ids);
                //模板授权
                TemplatePermServiceHelper.deletePropertyAllocateRecord(ids);

                // 记录日志
                MultiLangEnumBridge opName = new MultiLangEnumBridge("删除自定义属性值", "CustomPropertySetPlugin_43", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("自定义属性值删除成功。", "CustomPropertySetPlugin_44", "epm-eb-formplugin");
                writeLog("delete", opName, opDesc);

                getView().showSuccessNotification(ResManager.loadKDString("删除成功", "CustomPropertySetPlugin_6", "epm-eb-formplugin", new Object[0]));
                // Refreshing also clears the list selection, so the deleted rows cannot stay
                // selected.
                refreshList();
            } catch (Exception e) {
                txHandle.markRollback();
                log.error(e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Confirming bumps the property cache version for this model and dimension and posts a
        // PropValueChangeEvent asynchronously, then closes the form.
        if ("btnconfirm".equals(key)) {
            Long modelId = getModelId();
            Long dimensionId = getDimensionId();
            MemberPropCacheService.updateVersion(modelId, dimensionId);
            EventBusUtil.asyncPost(new PropValueChangeEvent(modelId));
            getView().close();
        }
    }

    /**
     * Opens eb_customproperty modally with the cached model and dimension ids. Add opens it in
     * ADDNEW status. Edit needs a real property, not the root, and refuses ERP-controlled ones
     * before opening in EDIT status with the id as pkId and custom param.
     */
    private void openPropertyPage(String id, String keyNum) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("eb_customproperty");
        showParameter.setCustomParam(MODEL, this.getPageCache().get(MODEL));
        showParameter.setCustomParam(DIMENSION, this.getPageCache().get(DIMENSION));
        // Add and edit share one callback id, so closedCallBack refocuses the returned id in
        // either case.
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_PROPERTY_CLOSECALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        if (keyNum.equals(ADD_PROPERTY)) {
            showParameter.setCaption(ResManager.loadKDString("新增自定义属性", "CustomPropertySetPlugin_20", "epm-eb-formplugin", new Object[0]));
            showParameter.setStatus(OperationStatus.ADDNEW);
        } else {
            if (keyNum.equals(EDIT_PROPERTY) && (StringUtils.isEmpty(id) || StringUtils.equals("0", id))) {
                getView().showTipNotification(ResManager.loadKDString("请选择修改项", "CustomPropertySetPlugin_21", "epm-eb-formplugin", new Object[0]));
                return;
            }
            if (isErpControlPropId(id)) {
                getView().showTipNotification(FormPluginTipUtils.erpControlProp_forBidModify());
                return;
            }
            showParameter.setPkId(id);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("id", id);
            showParameter.setCaption(ResManager.loadKDString("修改自定义属性", "CustomPropertySetPlugin_22", "epm-eb-formplugin", new Object[0]));
        }
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object backData = closedCallBackEvent.getReturnData();
        if (null != backData && ADD_PROPERTY_CLOSECALLBACK.equals(key)) {
            // The returned data is turned into a string and used as the node id to focus after the
            // rebuild.
            String newId = String.valueOf(backData);
            //更新主子模型标识
            updateMainSubSign();
            initTree(newId);
        }
        if ((null != backData || StringUtils.isNotEmpty(getPageCache().get("importUpdate"))) && IMPORTPAGE.equals(key)) {
            //更新主子模型标识
            updateMainSubSign();
            initTree(null);
        }
        if (null != backData && "addPropValue".equals(key)) {
            refreshList();
        }
    }

    private TreeNode createRootNode() {
        TreeNode root = new TreeNode();
        // Id "0" marks the root; click handlers treat it the same as having no property selected.
        root.setId("0");
        root.setParentid("");
        root.setText(ResManager.loadKDString("全部", "CustomPropertySetPlugin_23", "epm-eb-formplugin", new Object[0]));
        return root;
    }

    /**
     * Builds a flat, one-level tree: each property row becomes a child of "0" in query order,
     * carrying the row itself as data so getCurrPropType can read its type.
     */
    private TreeNode createTree(TreeNode root, DynamicObjectCollection properties) {
        List<TreeNode> childs = new ArrayList<>();
        for (DynamicObject property : properties) {
            TreeNode node = new TreeNode();
            node.setId(property.getString("id"));
            node.setParentid("0");
            node.setText(property.getString("name"));
            node.setData(property);
            childs.add(node);
        }
        root.setChildren(childs);
        return root;
    }

    @Override
    public Long getModelId() {
        String modelId = this.getPageCache().get(MODEL);
        if (StringUtils.isEmpty(modelId)) return 0L;
        return Long.valueOf(modelId);
    }

    /**
     * Same rule as getModelId: 0 when the dimension id was never cached.
     */
    private long getDimensionId() {
        String dimensionId = this.getPageCache().get(DIMENSION);
        if (StringUtils.isEmpty(dimensionId)) return 0L;
        return Long.parseLong(dimensionId);
    }

    /**
     * 打开导入界面
     */
    private void openImportPage() {
        //打开前先移除标识
        this.getPageCache().remove("importUpdate");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epm_import");
        //设置弹框显示方式
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam(MODEL, getModelId());
        showParameter.setCustomParam(DIMENSION, getDimensionId());
        showParameter.setCustomParam("property", IDUtils.toLong(getCurNodeId()));
        //设定导入界面的标题
        showParameter.setCaption(ResManager.loadKDString("自定义属性 - 导入", "CustomPropertySetPlugin_24", "epm-eb-formplugin", new Object[0]));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        //增加一个导入界面加载时候的事件
        showParameter.addCustPlugin("kd.epm.eb.formplugin.importplugin.CustomPropertyImport");
        //设定导入界面返回到当前界面的动作
        CloseCallBack callBack = new CloseCallBack(this, IMPORTPAGE);
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Reads the live tree focus, unlike the FOCUSNODEID cache that setFilter and openPropValuePage
     * use.
     */
    private String getCurNodeId() {
        TreeView tree = this.getControl(TREEVIEW);
        return tree.getTreeState().getFocusNodeId();
    }

    /**
     * Builds the sheet: row 0 is a title, row 1 a red remark, row 2 a four-column header, and data
     * starts at row 3. Each value gets its own row, repeating its property's number and name.
     * Example: property P with values A and B fills rows 3 and 4; a property without values adds
     * no row.
     */
    private void exportData() {
        List<CustomEntity> structOfMember = getStructOfMember();
        // Date and text properties were already dropped, so a dimension holding only those types
        // also ends here.
        if (structOfMember.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("当前维度无自定义属性。", "CustomPropertySetPlugin_25", "epm-eb-formplugin", new Object[0]));
        } else {
            XSSFWorkbook excelBook = new XSSFWorkbook();
            FileImportUtils fileImportUtils = new FileImportUtils();
            int ll = 3;
            ArrayList<String> header = Lists.newArrayList(ResManager.loadKDString("*属性编码", "CustomPropertySetPlugin_26", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("*属性名称", "CustomPropertySetPlugin_27", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("*属性值编码", "CustomPropertySetPlugin_28", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("*属性值名称", "CustomPropertySetPlugin_29", "epm-eb-formplugin", new Object[0]));
            XSSFSheet billSheet = excelBook.createSheet(ResManager.loadKDString("自定义属性", "CustomPropertySetPlugin_30", "epm-eb-formplugin", new Object[0]));
            // A grey solid-fill style shared by all header cells, applied before FileImportUtils
            // adds its own per-cell style.
            CellStyle cellStyle = excelBook.createCellStyle();
            XSSFRow title = billSheet.createRow(0);
            XSSFCell cell = title.createCell(0);
            setCellValue(cell, ResManager.loadKDString("自定义属性导出", "CustomPropertySetPlugin_31", "epm-eb-formplugin", new Object[0]));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            XSSFRow remarks = billSheet.createRow(1);
            XSSFCell xssfCell = remarks.createCell(0);
            setCellValue(xssfCell, ResManager.loadKDString("红色*必填。更新功能不可更新属性编码、属性名称和属性值编码。只更新填写了数据的属性，不填不更新。多个属性值需要和属性一一对应", "CustomPropertySetPlugin_32", "epm-eb-formplugin", new Object[0]));
            CellStyle cellstyle = fileImportUtils.createCellstyle(xssfCell);
            Font xssfFont = fileImportUtils.createXSSFFont(xssfCell);
            fileImportUtils.setFontColor(cellstyle, xssfFont, IndexedColors.RED);
            XSSFRow remark = billSheet.createRow(2);
            // 创建首行
            for (int i = 0; i < header.size(); i++) {
                XSSFCell cell1 = remark.createCell(i);
                cell1.setCellStyle(cellStyle);
                setCellValue(cell1, header.get(i));
                CellStyle cellstyle1 = fileImportUtils.createCellstyle(cell1);
                fileImportUtils.setBackgroundColor(cellstyle1, IndexedColors.GREY_25_PERCENT);
                Font xssfFont2 = fileImportUtils.createXSSFFont(cell1);
                fileImportUtils.setFontColor(cellstyle1, xssfFont2, IndexedColors.RED);
                // POI counts column width in 1/256 of a character, so 3584 gives each column about
                // 14 characters.
                billSheet.setColumnWidth(i, 3584);
            }
            for (CustomEntity customEntity : structOfMember) {
                List<CustomEntity> parent = customEntity.getParent();
                for (CustomEntity entity : parent) {
                    int cellNum = 0;
                    // ll is post-incremented, so each value row goes one below the previous one,
                    // starting at 3.
                    XSSFRow row = billSheet.createRow(ll++);
                    XSSFCell cell0 = row.createCell(cellNum++);
                    setCellValue(cell0, customEntity.getNumber());
                    XSSFCell cell1 = row.createCell(cellNum++);
                    setCellValue(cell1, customEntity.getName());
                    XSSFCell cell2 = row.createCell(cellNum++);
                    setCellValue(cell2, entity.getNumber());
                    XSSFCell cell3 = row.createCell(cellNum);
                    setCellValue(cell3, entity.getName());
                }
            }
            exportEntity(excelBook);
        }
    }

    /**
     * Writes the workbook to memory, copies the bytes into an input stream and saves them in the
     * temp file cache under the file name with timeout 10000. The returned url is sent to the
     * client as a "download" action. IO errors are logged and the method goes on; both streams are
     * closed in finally.
     */
    private void exportEntity(XSSFWorkbook excelBook) {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            try {
                excelBook.write(outStream);
            } catch (IOException e) {
                log.error(e.getMessage());
            }
            try {
                outStream.flush();
            } catch (IOException e) {
                log.error(e.getMessage());
            }
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(ResManager.loadKDString("自定义属性.xlsx", "CustomPropertySetPlugin_34", "epm-eb-formplugin", new Object[0]), inStream, 10000);
            this.getView().getService(IClientViewProxy.class).addAction("download", url);

        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage());
                }
            }
        }
    }

    private void setCellValue(XSSFCell cell, String value) {
        // The cell is set to string type before its value so numbers and codes are exported as
        // text.
        cell.setCellType(CellType.STRING);
        cell.setCellValue(value);
    }

    /**
     * Runs one query for the properties, ordered by dseq and filtered to exclude date and text
     * types, then one query per kept property for its values. The values are stored on each
     * property through setParent and read back by exportData through getParent.
     */
    private List<CustomEntity> getStructOfMember() {
        List<CustomEntity> customList = new ArrayList<>(16);
        DynamicObjectCollection query = selectCustomLeft();
        for (DynamicObject dynamicObject : query) {
            //过滤掉日期属性和文本属性
            if (!PropertyEnum.DATE.getType().equals(dynamicObject.get("type"))
                    && !PropertyEnum.TEXT.getType().equals(dynamicObject.get("type"))) {
                CustomEntity entity = setCustomEntity(dynamicObject);
                customList.add(entity);
            }
        }
        for (CustomEntity entity : customList) {
            List<CustomEntity> parent = new ArrayList<>(16);
            DynamicObjectCollection objects = selectCustomFight(entity.getId());
            for (DynamicObject object : objects) {
                CustomEntity customEntity = setSeconEntity(object);
                parent.add(customEntity);
            }
            entity.setParent(parent);
        }
        return customList;
    }

    private DynamicObjectCollection selectCustomLeft() {
        QFilter qfModel = new QFilter("model", "=", getModelId());
        QFilter qfDimension = new QFilter("dimension", "=", getDimensionId());
        // Filtered by both model and dimension, and ordered by dseq so the export follows the tree
        // order.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_customproperty", this.getSelectFieter(), new QFilter[]{qfModel, qfDimension}, "dseq");
        return query;
    }

    private CustomEntity setCustomEntity(DynamicObject dynamicObject) {
        CustomEntity customEntity = new CustomEntity();
        customEntity.setId(dynamicObject.getLong("id"));
        customEntity.setNumber(dynamicObject.getString("number"));
        customEntity.setName(dynamicObject.getString("name"));
        customEntity.setSource(dynamicObject.getInt("source"));
        customEntity.setDseq(dynamicObject.getInt("dseq"));
        return customEntity;
    }

    private DynamicObjectCollection selectCustomFight(Long customId) {
        QFilter qfDimensionLefa = new QFilter("property", "=", customId);
        // The values query has no sort, so their order in the export depends on the database.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_custompropertyvalue", this.getSelectFieterDseq(), new QFilter[]{qfDimensionLefa});
        return query;
    }

    //属性值实体
    private CustomEntity setSeconEntity(DynamicObject object) {
        CustomEntity customSeconEntity = new CustomEntity();
        customSeconEntity.setId(object.getLong("id"));
        customSeconEntity.setNumber(object.getString("number"));
        customSeconEntity.setName(object.getString("name"));
        customSeconEntity.setSource(object.getInt("source"));
        customSeconEntity.setProperty(object.getLong("property"));
        customSeconEntity.setDseq(object.getInt("dseq"));
        return customSeconEntity;
    }

    private String getSelectFieterDseq() {
        return "id,name,number,property,source,creater,modifier,createdate,modifydate,dseq";
    }

    /*自定义属性查询字段*/
    private String getSelectFieter() {
        return "id,name,number,source,model,dimension,creater,modifier,createdate,modifydate,dseq,type";
    }

    /**
     * Clearing the selection first stops rows chosen under another property from being used by a
     * later delete.
     */
    private void refreshList() {
        BillList billList = getControl(BILLLISTAP);
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Uses the cached focus id, which treeOnClick stores before refreshing the list.
        String nodeId = this.getPageCache().get(FOCUSNODEID);
        String type = getCurrPropType(nodeId);
        if (PropertyEnum.DATE.getType().equals(type) || PropertyEnum.TEXT.getType().equals(type)) {
            // For date and text properties this adds a condition opposite to the one below, so the
            // two together exclude every value row. Example: text property 42 gets property != 42
            // and property = 42, and the list stays empty.
            e.getQFilters().add(new QFilter("property", "!=", IDUtils.toLong(nodeId)));
        }
        // With the root focused, the filter becomes property = 0.
        e.getQFilters().add(new QFilter("property", "=", IDUtils.toLong(nodeId)));
        //dseq排序
        e.setOrderBy("dseq asc");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        Object pkId = ((BillListHyperLinkClickEvent) evt).getCurrentRow().getPrimaryKeyValue();
        if (Objects.nonNull(pkId)) {
            Set<Long> erpControlPropValueIds = getErpControlPropValueIds(Sets.newHashSet(IDUtils.toLong(pkId.toString())));
            if(CollectionUtils.isNotEmpty(erpControlPropValueIds)){
                getView().showTipNotification(FormPluginTipUtils.erpControlPropVal_forBiModify());
                return;
            }
            openPropValuePage(pkId);
        }

    }

    /**
     * With an id, the value form is built from a parameter map holding formId and pkId so the
     * existing value opens. Without one, a plain BaseShowParameter opens a new value. Either way
     * the property comes from the cached focus and the "addPropValue" callback refreshes the list.
     */
    private void openPropValuePage(Object propValueId) {
        FormShowParameter showParameter;
        if (Objects.nonNull(propValueId)) {
            Map<String, Object> openParameter = new HashMap<>();
            openParameter.put("formId", "eb_custompropertyvalue");
            openParameter.put("pkId", String.valueOf(propValueId));
            showParameter = FormShowParameter.createFormShowParameter(openParameter);
        } else {
            showParameter = new BaseShowParameter();
            showParameter.setFormId("eb_custompropertyvalue");
        }
        showParameter.setCustomParam("property", IDUtils.toLong(this.getPageCache().get(FOCUSNODEID)));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "addPropValue"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so each loaded page carries an "iserpcontrol" flag.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                //如果表格架构没有添加ERP受控标记列，则添加一个标记列，用于表格列的ERP受控列是否显示
                if(!rows.getDynamicObjectType().getProperties().containsKey("iserpcontrol")){
                    TextProp erpControl = new TextProp();
                    erpControl.setName("iserpcontrol");
                    rows.getDynamicObjectType().getProperties().add(erpControl);
                }
                Set<Long> propValueIds = rows.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                // One lookup per page: the ids of that page are checked together against ERP
                // control for the current property.
                Set<Long> erpControlSchemeIds = getErpControlPropValueIds(propValueIds);
                for (DynamicObject object : rows) {
                    // Rows held by ERP get "1", all others "0".
                    object.set("iserpcontrol", erpControlSchemeIds.contains(object.getLong("id")) ? "1" : "0");
                }

                return rows;
            }
        });
    }

    /**
     * Lets the ERP mapping service show or hide the ERP column for this model before the list
     * columns are built.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ErpMappingRelationService.getInstance().setErpControlColumnVisible(getModelId(), args);
    }


}
