/*
 * Runs a dialog that edits which dimension members a template's page, row or column area uses, by
 * embedding member pickers inside the form. On creation it reads the template model, area, part
 * number and dimension from the show parameters. It then builds per-area dimension lists in the
 * page cache, draws one dynamic button per dimension and opens either a single-select picker or a
 * range picker for the chosen dimension. Picker results come back through dealMsg and are merged
 * into a working copy of the model kept as JSON under the cache key "TemplateModel". Row and
 * column parts are listed in a tree and can be added, edited, deleted or reordered, which writes
 * eb_templatepart records at once. OK hands the working model to the parent, while any other close
 * hands back the original model and rolls the stored parts back to their state at load.
 */
package kd.epm.eb.formplugin.template;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.member.f7.InContainerF7Param;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.DynamicPage;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.TemplateRemoveHelper;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.metric.DefaultMetricDimMmeber;
import kd.epm.eb.spread.template.metric.IMetricDimMmeber;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps all of its state between events in page cache entries named by the constants below, and
 * re-parses the template model from the cache whenever it needs it. MainPage and DynamicPage
 * supply the messaging used to talk to the embedded picker pages (sendMsg, dealMsg, getPage).
 * TreeNodeClickListener lets focus changes in the part tree reload the dimension buttons and the
 * picker.
 */
@SuppressWarnings("ALL")
public class BgTemplateF7Plugin
        extends AbstractFormPlugin
        implements MainPage, TreeNodeClickListener, DynamicPage {
    private static final Log log = LogFactory.getLog(BgTemplateF7Plugin.class);

    /**
     * 按钮
     */
    protected static final String BTN_ADDRC = "btn_addrc";
    /**
     * Toolbar keys for the part tree and the confirm button; registerListener subscribes each of
     * them, and click dispatches on them once it has ruled out the dynamic dimension buttons.
     */
    protected static final String BTN_DELRC = "btn_delrc";
    protected static final String BTN_EDITRC = "btn_editrc";
    protected static final String BTN_MOVEUPRC = "btn_moveuprc";
    protected static final String BTN_MOVEDOWNRC = "btn_movedownrc";
    protected static final String BTN_OK = "btnok";

    /**
     * 树
     */
    protected static final String TEMPLATE_RC_TREE = "templaterctree";
    /**
     * Holds the Base64-serialized root TreeNode built by initTemplatePartTree; putRowColFocusNode
     * deserializes it to turn a focused node id into the part number stored in the node's data
     * row.
     */
    protected static final String CACHE_TEMPLATE_RC_TREE = "cache_templaterctree";
    /**
     * 选中节点
     */
    protected static final String CACHE_TEMPLATE_RC_TREE_FOCUS_NODE = "cache_templaterctree_focus_node";
    /**
     * Part number (rowColNumber) of the focused tree node; it selects the RowColPartition being
     * edited and the view-key suffix from the row or column suffix map.
     */
    protected static final String CACHE_TEMPLATE_RC_TREE_FOCUS_NODE_NUMBER = "cache_templaterctree_focus_node_number";
    /**
     * 默认添加第一个节点到焦点
     */
    protected static final String FOCUS_FIRST_TEMPLATE_RC_TREE_NODE = "focus_first_templaterctree_node";
    /**
     * 默认添加焦点到最后一个节点
     */
    protected static final String FOCUS_LAST_TEMPLATE_RC_TREE_NODE = "focus_last_templaterctree_node";
    /**
     * 添加焦点到选中节点
     */
    protected static final String FOCUS_SOMEONE_TEMPLATE_RC_TREE_NODE = "focus_someone_templaterctree_node";

    /**
     * 关闭回调
     */
    protected static final String CLOSE_CALLBACK_EDIT_TEMPLATEPART = "close_callback_edit_templatepart";

    /**
     * 模板区域
     */
    protected static final String TEMPLATE_AREA = "templatearea";
    /**
     * 行列容器键名
     */
    protected static final String FLEX_TEMPLATE_ROWCOL = "flextemplaterowcol";
    /**
     * 区域容器键名
     */
    protected static final String FLEX_TEMPLATE_AREA = "flextemplatearea";

    /**
     * 缓存当前选中的模板维度
     */
    protected static final String CACHE_CURR_TEMPLATEDIM = "cache_curr_templatedim";
    /**
     * 缓存当前选中的模板按钮
     */
    protected static final String CACHE_CURR_TEMPLATEDIM_SIGN = "cache_curr_templatedim_sign";

    /**
     * 模板维度按钮字段缓存键名
     */
    private static final String CONTENT_FIELDS = "contentFields";
    /**
     * 模板维度容器键名
     */
    private static final String FLEX_TEMPLATEDIM = "flextemplatedim";
    /**
     * 所有维度缓存键名
     */
    private static final String ALL = "allDims";

    /**
     * 关闭回调选择模板维度
     */
    private static final String CLOSE_CALLBACK_F7_TEMPLATE = "close_callback_f7_template";
    /**
     * 缓存当前F7界面，eb_memberf7_view，eb_memberf8
     */
    protected static final String CACHE_CURR_F7 = "cache_curr_f7";
    /**
     * Set to FIRST_OPEN only while loadPageByTemplateArea builds the tree for the first time, so
     * that the resulting tree click selects the dimension passed by the caller instead of
     * computing a default.
     */
    protected static final String CACHE_FIRST_OPEN = "cache_firstOpen";
    protected static final String FIRST_OPEN = "1";

    /**
     * JSON set of every row and column part number present in the model at load; on cancel,
     * deleteMultiTemplatePart removes stored parts whose number is not in it.
     */
    protected static final String CACHE_SRC_ROWCOLNUMBER = "cache_src_rowcolnumber";
    /**
     * Base64 snapshot of the stored part rows for this model and template, read by
     * restoreTemplatePart when the dialog closes without confirming.
     */
    protected static final String CACHE_SRC_TEMPLATEPART = "cache_src_templatepart";
    /**
     * JSON list of dimension numbers from the model's hidden-dimension list; on the page area
     * these dimensions are edited with the single-select picker and stored as viewpoint entries.
     */
    protected static final String CACHE_HIDEDIM_STRINGLIST = "cache_hidedim_stringlist";

    /**
     * JSON maps from part number to a suffix such as "r1" or "c0"; a dimension's view for one part
     * is stored in the model's view map under number + "_" + suffix, so "Entity" in a part mapped
     * to "r1" uses "Entity_r1".
     */
    protected static final String CACHE_ROW_VIEW_INDEX_MAP = "cache_rowViewIndexMap";
    protected static final String CACHE_COL_VIEW_INDEX_MAP = "cache_colViewIndexMap";

    @SuppressWarnings("ConstantConditions")
    @Override
    public void registerListener(EventObject e) {
        // Only static controls are registered here; the dimension buttons are created at runtime
        // and get this plugin as click listener in onGetControl.
        super.registerListener(e);
        this.addClickListeners(BTN_ADDRC, BTN_EDITRC, BTN_DELRC, BTN_MOVEUPRC, BTN_MOVEDOWNRC, BTN_OK);
    }

    @Override
    public void initialize() {
        super.initialize();
        TreeView templateRcTree = this.getControl(TEMPLATE_RC_TREE);
        // Focus changes in the part tree arrive in treeNodeClick, which reloads the dimension
        // buttons and picker for the newly focused part.
        templateRcTree.addTreeNodeClickListener(this);
        // When getPage yields a page object for this view, its control mapping is bound to the
        // view before any event runs, so picker messages can be routed.
        if (this.getPage(this.getView()) != null) {
            this.getPage(this.getView()).bindCtrlMapping(this.getView());
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: the area is written to the model first because every later step reads it
        // back through getTemplateArea, and the dimension lists and hidden list must be in the
        // cache before loadPageByTemplateArea builds the buttons and opens a picker.
        try {
            // 获取子窗口入参的模板区域
            String templateArea = this.getTemplateAreaByShowParam();
            // 设置模板区域
            this.getModel().setValue(TEMPLATE_AREA, templateArea);

            // 初始化所有模板维度缓存
            this.loadAllDim();
            // 初始化隐藏维度列表
            this.putHideDimListCache();

            this.loadPageByTemplateArea(templateArea, true);

        } catch (Exception ex) {
            // Any failure during setup is handed to dealException rather than propagated, so the
            // form still opens.
            CommonServiceHelper.dealException(this, "BgTemplateF7Plugin#afterCreateNewData", ex);
        }
    }

    /**
     * 初始化隐藏维度列表
     */
    private void putHideDimListCache() {
        // The list is cached only when non-empty; getHideDimListCache returns an empty list when
        // no entry exists, so a template without hidden dimensions behaves the same as an empty
        // list.
        ITemplateModel templateModel = this.getTemplateModel();
        List<String> hideDimStringList = templateModel.getHideDimStringList();
        if (CollectionUtils.isNotEmpty(hideDimStringList)) {
            this.getPageCache().put(CACHE_HIDEDIM_STRINGLIST, SerializationUtils.toJsonString(hideDimStringList));
        }

    }

    /**
     * 获取隐藏维度列表
     */
    @SuppressWarnings("unchecked")
    private List<String> getHideDimListCache() {
        // Falls back to an empty, mutable list when nothing is cached, so callers can call
        // contains without a null check.
        List<String> hideDimStringList = new ArrayList<>(16);
        String cache = this.getPageCache().get(CACHE_HIDEDIM_STRINGLIST);
        if (StringUtils.isNotEmpty(cache)) {
            hideDimStringList = SerializationUtils.fromJsonString(cache, List.class);
        }
        return hideDimStringList;
    }

    /**
     * 加载指定容器模板维度面板
     */
    private void loadTemplateDimPanel(List<Map<String, String>> list) {
        // 初始化内容面板
        this.initContentPanel(list);
        // Must run after initContentPanel, because bindCtrlMapping reads the button keys that
        // initContentPanel has just cached under CONTENT_FIELDS.
        this.bindCtrlMapping();
    }

    @SuppressWarnings("ConstantConditions")
    private void bindCtrlMapping() {
        // For each cached button key that the current entity type lacks, adds a text property and
        // a runtime button to the dimension panel, so the button control and its field exist for
        // the rest of this request; keys already registered are skipped, which avoids adding
        // duplicates.
        String f7MapFields = this.getPageCache().get(CONTENT_FIELDS);
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        String[] fields = f7MapFields.split(";");
        for (String field : fields) {
            if (!props.containsKey(field)) {
                this.addButtonToMainEntity(this.getControl(FLEX_TEMPLATEDIM), mainEntityType, field, this.getModel(), this.getView());
            }
        }
    }

    private void addButtonToMainEntity(Container targContainer, MainEntityType targetEntity, String fieldKey, IDataModel model, IFormView view) {
        // The field is added to the main entity type, and also to the entry's item type when the
        // container is an EntryGrid; a runtime Button bound to the given model and view is then
        // appended to the container's items.
        TextProp fieldProp = new TextProp();
        fieldProp.setName(fieldKey);
        targetEntity.addProperty(fieldProp);
        if (targContainer instanceof EntryGrid) {
            ((EntryProp) targetEntity.getProperties().get(targContainer.getKey()))._collectionItemPropertyType.addProperty(fieldProp);
        }
        ButtonAp buttonAp = new ButtonAp();
        buttonAp.setName(new LocaleString(fieldKey));
        buttonAp.setKey(fieldKey);
        Control control = buttonAp.buildRuntimeControl();
        control.setModel(model);
        control.setView(view);
        targContainer.getItems().add(control);
    }

    private void initContentPanel(List<Map<String, String>> list) {
        // Builds a new flex panel with one button per dimension map, pushes it to the client to
        // replace the panel's metadata, then caches the keys that pass checkControlKey joined by
        // ";". Example: buttons "eb_a1" and "epm_b2" give "eb_a1;epm_b2"; a key without either
        // prefix is left out, so it never gets a property or a click listener.
        FlexPanelAp contentPanel = new FlexPanelAp();
        contentPanel.setKey(FLEX_TEMPLATEDIM);
        this.addButtonItems(contentPanel, list);

        this.updateControlMetadata(FLEX_TEMPLATEDIM, contentPanel.createControl());

        // 缓存F7字段
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : contentPanel.getItems()) {
            if (checkControlKey(ap.getKey())) {
                sb.append(ap.getKey()).append(";");
            }
        }
        if (sb.length() > 0) {
            // Drops the trailing separator; an empty builder is left as is, which caches an empty
            // string and makes bindCtrlMapping and registerDynamicProps return early.
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put(CONTENT_FIELDS, sb.toString());
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        try {
            // The platform asks for controls that are missing from static metadata; for a dynamic
            // dimension key this supplies a Button wired to the model, view and this plugin, so
            // its clicks reach click().
            String ctrlKey = e.getKey();
            if (this.checkControlKey(ctrlKey)) {
                Button button = new Button();
                button.setKey(ctrlKey);
                button.setModel(this.getModel());
                button.setView(this.getView());
                button.addClickListener(this);
                e.setControl(button);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BgTemplateF7Plugin#onGetControl", ex);
        }

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Works on a clone of the original entity type and adds one text property per cached
            // button field, so rebuilt data models on later requests know the dynamic fields
            // without the original type being changed.
            MainEntityType newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
            this.registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BgTemplateF7Plugin#getEntityType", ex);
        }

    }

    /**
     * 动态属性重新绑定
     */
    private void registerDynamicProps(MainEntityType mainEntityType) {
        // No cached fields means no dynamic properties are registered; a null entity type falls
        // back to the type of the current data model.
        String buttonFields = this.getPageCache().get(CONTENT_FIELDS);
        if (StringUtils.isEmpty(buttonFields)) {
            return;
        }
        String[] fields = buttonFields.split(";");
        if (mainEntityType == null) {
            mainEntityType = this.getModel().getDataEntityType();
        }
        for (String fieldKey : fields) {
            this.registerSimplePropWithId(mainEntityType, fieldKey);
        }
    }

    private void registerSimplePropWithId(EntityType entityType, String fieldKey) {
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        entityType.addProperty(textProp);
    }


    protected void addButtonItems(FlexPanelAp contentPanel, List<Map<String, String>> list) {
        // Each map comes from the area's dimension list: "sign" becomes the button key and "name"
        // its caption, and every button gets its own margin style from getStyle.
        for (Map<String, String> e : list) {
            ButtonAp buttonAp = new ButtonAp();
            buttonAp.setKey(e.get("sign"));
            buttonAp.setName(new LocaleString(e.get("name")));
            buttonAp.setStyle(this.getStyle());
            contentPanel.getItems().add(buttonAp);
        }
    }

    @NotNull
    private Style getStyle() {
        // A new Style is built for each button: 10px margins left, right and bottom, and 1px on
        // top.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("10px");
        margin.setRight("10px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }

    protected List<Map<String, String>> getTemplateAreaDims(String reportArea) {
        // Builds the cache lazily when it is missing, then returns the list stored for the area
        // key. The result is null for an area that had no matching dimension, because
        // initDimByTemplateArea creates an area's list only when adding its first map.
        String allDims = this.getPageCache().get(ALL);
        if (allDims == null) {
            this.loadAllDim();
            allDims = this.getPageCache().get(ALL);
        }
        Map<String, List<Map<String, String>>> templateDimMap = SerializationUtils.fromJsonString(allDims, Map.class);
        return (List) templateDimMap.get(reportArea);
    }

    /**
     * 初始加载各区域的可用模板维度
     */
    @SuppressWarnings("ConstantConditions")
    private void loadAllDim() {
        // Page-area dimensions are the page entries followed by the viewpoint entries; row and
        // column dimensions come from the first partition of each axis plus Metric by the rules in
        // addRowColPartitionDims. Each number is resolved against the dataset's dimensions, and
        // the result is cached as JSON keyed by area number. The part snapshot for cancel is taken
        // here too.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        ITemplateModel templateModel = this.getTemplateModel();
        List<String> pageDims = new ArrayList<>(16);
        List<String> _pageDims = (List) templateModel.getPagemembentry().stream()
                .map(e -> e.getDimension().getNumber()).collect(Collectors.toList());
        this.addAllDims(pageDims, _pageDims);
        List<String> hideDims = (List) templateModel.getViewpointmembentry().stream()
                .map(e -> e.getDimension().getNumber()).collect(Collectors.toList());
        this.addAllDims(pageDims, hideDims);

        // Boolean, possibly null; a null value adds Metric to an axis only when its first
        // partition already has metric members.
        Boolean metricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
        List<String> rowDims = new ArrayList<>(16);
        List<String> colDims = new ArrayList<>(16);
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        if (partitionSetting != null) {
            List<RowColPartition> rowPartition = partitionSetting.getRowPartition();
            this.addRowColPartitionDims(rowDims, rowPartition, true, metricInRow);
            List<RowColPartition> colPartition = partitionSetting.getColPartition();
            this.addRowColPartitionDims(colDims, colPartition, false, metricInRow);
        }

        Long dataSetId = templateModel.getTemplateBaseInfo().getDatasetID();
        List<Dimension> dims = modelCacheHelper.getDimensionList(dataSetId);
        // If two dimensions share a number, the merge function keeps the first one.
        Map<String, Dimension> dimensionMap = dims.stream().collect(Collectors.toMap(BaseCache::getNumber, v -> v, (v1, v2) -> v1));
        Map<String, List<Map<String, String>>> templateDimMap = new HashMap<>(3);
        this.initDimByTemplateArea(pageDims, dimensionMap, templateDimMap, TemplateAreaEnum.PAGE.getNumber());
        this.initDimByTemplateArea(rowDims, dimensionMap, templateDimMap, TemplateAreaEnum.ROW.getNumber());
        this.initDimByTemplateArea(colDims, dimensionMap, templateDimMap, TemplateAreaEnum.COL.getNumber());
        this.putSrcRowColNumberSet(partitionSetting);
        this.getPageCache().put(ALL, SerializationUtils.toJsonString(templateDimMap));
    }

    private void putSrcRowColNumberSet(IPartitionSetting partitionSetting) {
        // Without a partition setting no snapshot is cached, and both deleteMultiTemplatePart and
        // restoreTemplatePart then return without touching the stored parts.
        if (partitionSetting == null) {
            return;
        }
        Set<String> rowColNumSet = new HashSet<>(16);
        // Row and column numbers are merged into one set because deleteMultiTemplatePart filters
        // by number only, not by part type.
        Set<String> rowNumberSet = partitionSetting.getRowPartition().stream()
                .map(RowColPartition::getRowColNumber).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(rowNumberSet)) {
            rowColNumSet.addAll(rowNumberSet);
        }
        Set<String> colNumberSet = partitionSetting.getColPartition().stream()
                .map(RowColPartition::getRowColNumber).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(colNumberSet)) {
            rowColNumSet.addAll(colNumberSet);
        }
        this.getPageCache().put(CACHE_SRC_ROWCOLNUMBER, SerializationUtils.toJsonString(rowColNumSet));
        // The stored parts as they stand at load, so that a cancel can put back the ones deleted
        // or moved since.
        QFilter qFilter = new QFilter("model", "=", this.getModelId()).and("template", "=", this.getTemplateId());
        this.getPageCache().put(CACHE_SRC_TEMPLATEPART, SerializationUtils.serializeToBase64(QueryServiceHelper.query("eb_templatepart",
                "number,name,dseq,parttype,status,enable,creator,createtime", qFilter.toArray())));
    }

    private void addRowColPartitionDims(List<String> dims, List<RowColPartition> rowColPartitions, boolean isRow, Boolean metricInRow) {
        // Only the first partition of the axis is read. Metric is appended at most once, when it
        // is absent and the partition has metric members, or the axis is row and metricInRow is
        // true, or the axis is column and metricInRow is false. Example: column axis, metricInRow
        // false, no metric members, dimensions [Entity] gives [Entity, Metric].
        if (CollectionUtils.isNotEmpty(rowColPartitions)) {
            RowColPartition rowColPartition = rowColPartitions.get(0);
            List<String> _rowDims = rowColPartition.getRowColDimensionEntries().stream()
                    .map(e -> e.getDimension().getNumber()).collect(Collectors.toList());
            this.addAllDims(dims, _rowDims);
            boolean dimsNoHasMet = !dims.contains(SysDimensionEnum.Metric.getNumber());
            if (dimsNoHasMet && CollectionUtils.isNotEmpty(rowColPartition.getMetricDimMmebers())) {
                dims.add(SysDimensionEnum.Metric.getNumber());
            } else if (isRow && dimsNoHasMet && metricInRow != null && metricInRow) {
                dims.add(SysDimensionEnum.Metric.getNumber());
            } else if (!isRow && dimsNoHasMet && metricInRow != null && !metricInRow) {
                dims.add(SysDimensionEnum.Metric.getNumber());
            }
        }
    }

    private void addAllDims(List<String> dims, List<String> tarDims) {
        // Null-safe addAll: a null or empty source leaves the target unchanged.
        if (CollectionUtils.isNotEmpty(tarDims)) {
            dims.addAll(tarDims);
        }
    }

    private void initDimByTemplateArea(List<String> dims, Map<String, Dimension> dimensionMap, Map<String, List<Map<String, String>>> templateDimMap, String templateArea) {
        // Numbers not found among the dataset's dimensions are skipped. Each map carries id, name,
        // number, member model, short number, seq and the button sign; the sign is the member
        // model followed by the seq, so a member model "eb_x" with seq 3 gives "eb_x3", and only
        // signs passing checkControlKey become clickable dynamic buttons.
        for (String dim : dims) {
            Dimension dimension = dimensionMap.get(dim);
            if (dimension == null) {
                continue;
            }
            List<Map<String, String>> list = templateDimMap.computeIfAbsent(templateArea, v -> new ArrayList<>(dims.size()));
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(dimension.getId()));
            map.put("name", dimension.getName());
            map.put("number", dimension.getNumber());
            map.put("entity", dimension.getMemberModel());
            map.put("shortnumber", dimension.getShortNumber());
            map.put("seq", String.valueOf(dimension.getSeq()));
            map.put("sign", dimension.getMemberModel() + dimension.getSeq());
            list.add(map);
        }
    }

    /**
     * 检查控件键名，规则以epm_或eb_打头的控件
     *
     * @param controlKey 控件键名
     * @return true：符合规则，false：不符合规则
     */
    protected boolean checkControlKey(String controlKey) {
        if (controlKey == null) {
            return false;
        }
        return controlKey.startsWith("epm_") || controlKey.startsWith("eb_");
    }

    private void updateControlMetadata(String panelKey, Map<String, Object> ctl) {
        // Sends the client an updateControlMetadata action with the panel key and the control map;
        // an "items" entry is always present, an empty array when the built control has none.
        List<Object> paras = new ArrayList<>(2);
        paras.add(panelKey);
        if (ctl.get("items") == null) {
            ctl.put("items", new Object[0]);
        }
        paras.add(ctl);
        this.getView().getService(IClientViewProxy.class).addAction("updateControlMetadata", paras);
    }


    @NotNull
    private InContainerF7Param getInContainerF7Param(String f7Form) {
        // The picker page id is taken from the cache for the given form, and each known form hides
        // its own set of controls. The picker is placed in the "Flexf7" container at a fixed
        // 780x580 size and carries the current area and focused part number along with it.
        InContainerF7Param inContainerF7Param = new InContainerF7Param();
        String pageId = TemplateHelper.getPageIdInCache(this.getPageCache(), f7Form);
        inContainerF7Param.setPageId(pageId);
        if (f7Form.equals("eb_memberf7_view")) {
            inContainerF7Param.setHideCtlKeys(Sets.newHashSet("flexpanelap6", "flexpanelap11"));
        } else if (f7Form.equals("eb_memberf8")) {
            inContainerF7Param.setHideCtlKeys(Sets.newHashSet("flexbuttons", "flexhead"));
        }
        inContainerF7Param.setTargetKey("Flexf7");

        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("780px");
        styleCss.setHeight("580px");
        inContainerF7Param.setStyleCss(styleCss);
        inContainerF7Param.setTemplateArea(this.getTemplateArea());
        inContainerF7Param.setRowColFocusNodeNumber(this.getRowColFocusNodeNumber());
        return inContainerF7Param;
    }

    /**
     * 显示单选F7界面
     *
     * @param inContainerF7Param
     */
    @SuppressWarnings("ConstantConditions")
    public void showF7(InContainerF7Param inContainerF7Param) {
        // Before opening, the previously shown picker is asked to send back its selection, so a
        // switch from one dimension to another does not lose picks that were not yet returned.
        this.sendMsgByF7Form("eb_memberf7_view");

        ITemplateModel templateModel = this.getTemplateModel();
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        Long datasetID = templateBaseInfo.getDatasetID();
        Long modelId = this.getModelId();

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(datasetID);
        String dimNumber = this.getCurrTemplateDim();
        // With no dimension chosen yet, Entity is used as the default dimension.
        if (StringUtils.isEmpty(dimNumber)) {
            dimNumber = SysDimensionEnum.Entity.getNumber();
        }
        MemberF7Parameter f7Param = NewF7Utils.singleF7(
                modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(busModelByDataSet);
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        // The view id comes from the template's view map, keyed by dimension number on the page
        // area and by number plus part suffix on row and column; it is applied only when IDUtils
        // reports it as non-empty.
        Long viewId = this.getViewId(dimNumber, dimensionViews, this.getTemplateArea());
        if (IDUtils.isNotEmptyLong(viewId)) {
            f7Param.setViewId(viewId);
        }

        f7Param.setShowVariable(true);
        f7Param.setVerifyPermission(false);
        f7Param.setReturnAllData(true);
        f7Param.setCutTree(false);
        f7Param.setEnableView(true);

        // For Account the root cannot be chosen and the dataset id is passed to the picker.
        if ("Account".equals(dimNumber)) {
            f7Param.setCanSelectRoot(false);
            f7Param.setDatasetId(datasetID);
        }
        List<MemberCondition> selectIds = this.getSelectIds(templateModel, dimNumber);
        // Members already configured for this dimension are preselected; their ids go into a set,
        // so repeated members collapse into one.
        f7Param.setSelectIds(selectIds.stream().map(e -> IDUtils.toLong(e.getId())).collect(Collectors.toSet()));
        f7Param.setInContainerF7Param(inContainerF7Param);
        f7Param.setVerifyPermission(false);
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, CLOSE_CALLBACK_F7_TEMPLATE));
    }

    private List<MemberCondition> getSelectIds(ITemplateModel templateModel, String dimNumber) {
        // On the page area, the members of page entries and the single member of viewpoint entries
        // for the dimension are combined into one list; on row or column, they come from the
        // focused partition. Any other area yields an empty list.
        List<MemberCondition> con_list = new ArrayList<>(16);
        String templateArea = this.getTemplateArea();
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        if (TemplateAreaEnum.PAGE.getNumber().equals(templateArea)) {
            templateModel.getPagemembentry().stream().filter(e -> e.getDimension().getNumber().equals(dimNumber))
                    .forEach(e -> {
                        List<IDimensionMember> members = e.getMembers();
                        if (CollectionUtils.isNotEmpty(members)) {
                            for (IDimensionMember member : members) {
                                con_list.add(new MemberCondition(member.getId(), member.getNumber(), member.getName(),
                                        null, String.valueOf(member.getScope())));
                            }
                        }

                    });
            templateModel.getViewpointmembentry().stream().filter(e -> e.getDimension().getNumber().equals(dimNumber))
                    .forEach(e -> {
                        IDimensionMember member = e.getMember();
                        if (member != null) {
                            con_list.add(new MemberCondition(member.getId(), member.getNumber(), member.getName(),
                                    null, String.valueOf(member.getScope())));
                        }
                    });
        } else if (TemplateAreaEnum.ROW.getNumber().equals(templateArea)) {
            List<RowColPartition> rowColPartitions = partitionSetting.getRowPartition();
            this.getSelectIdsByRowCol(dimNumber, con_list, rowColPartitions);
        } else if (TemplateAreaEnum.COL.getNumber().equals(templateArea)) {
            List<RowColPartition> rowColPartitions = partitionSetting.getColPartition();
            this.getSelectIdsByRowCol(dimNumber, con_list, rowColPartitions);
        }
        return con_list;
    }

    private void getSelectIdsByRowCol(String dimNumber, List<MemberCondition> con_list, List<RowColPartition> rowColPartitions) {
        // Nothing is added when no partition matches the focused part number. Metric reads the
        // partition's metric members; other dimensions read the matching entry's members and carry
        // each member's exclude flag over as the condition's remove flag.
        String focusNodeNumber = this.getRowColFocusNodeNumber();
        RowColPartition rowColPartition = this.getRowColPartitionByFocusNodeNumber(rowColPartitions, focusNodeNumber);
        if (rowColPartition == null) {
            return;
        }
        if (dimNumber.equals(SysDimensionEnum.Metric.getNumber())) {
            List<IMetricDimMmeber> metricDimMembers = rowColPartition.getMetricDimMmebers();
            if (CollectionUtils.isNotEmpty(metricDimMembers)) {
                for (IMetricDimMmeber metricDimMember : metricDimMembers) {
                    con_list.add(new MemberCondition(metricDimMember.getId(), metricDimMember.getNumber(),
                            metricDimMember.getName(), null, String.valueOf(metricDimMember.getScope())));
                }
            }
        } else {
            rowColPartition.getRowColDimensionEntries().stream().filter(e -> e.getDimension().getNumber().equals(dimNumber))
                    .forEach(e -> {
                        List<IDimensionMember> members = e.getMembers();
                        if (CollectionUtils.isNotEmpty(members)) {
                            for (IDimensionMember member : members) {
                                MemberCondition memberCondition = new MemberCondition(member.getId(), member.getNumber(),
                                        member.getName(), null, String.valueOf(member.getScope()));
                                memberCondition.setRemoveBoolean(member.getIsExclude());
                                con_list.add(memberCondition);
                            }
                        }
                    });
        }
    }

    @JSONField(
            serialize = false,
            deserialize = false
    )
    public List<ComboItem> getSysCurRange() {
        List<ComboItem> items = new ArrayList<>(16);
        items.add(new ComboItem(new LocaleString(RangeEnum.ONLY.getName()), String.valueOf(RangeEnum.ONLY.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB_EXCLUDE.getName()), String.valueOf(RangeEnum.DIRECTSUB_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.DIRECTSUB.getName()), String.valueOf(RangeEnum.DIRECTSUB.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_EXCLUDE.getName()), String.valueOf(RangeEnum.ALL_EXCLUDE.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL.getName()), String.valueOf(RangeEnum.ALL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_DETAIL.getName()), String.valueOf(RangeEnum.ALL_DETAIL.getIndex())));
        items.add(new ComboItem(new LocaleString(RangeEnum.ALL_NOTDETAIL.getName()), String.valueOf(RangeEnum.ALL_NOTDETAIL.getIndex())));
        return items;
    }

    /**
     * 显示多选F8界面
     *
     * @param inContainerF7Param
     */
    @SuppressWarnings("ConstantConditions")
    public void showF8(InContainerF7Param inContainerF7Param) {
        // Same hand-over as in showF7: the previous picker is first told to return its selection,
        // then the range picker is configured and opened.
        this.sendMsgByF7Form("eb_memberf8");

        ITemplateModel templateModel = this.getTemplateModel();
        BgTemplate templateBaseInfo = templateModel.getTemplateBaseInfo();
        Long datasetID = templateBaseInfo.getDatasetID();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(datasetID);
        String dimNumber = this.getCurrTemplateDim();
        if (StringUtils.isEmpty(dimNumber)) {
            dimNumber = SysDimensionEnum.Entity.getNumber();
        }
        RangeF7Param rangeF7Param = new RangeF7Param();
        // The current members of the dimension become the picker's starting conditions, including
        // scope and, on row or column, the remove flag.
        rangeF7Param.setCon_list(this.getSelectIds(templateModel, dimNumber));

        rangeF7Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
        // The user may choose from the same seven ranges that getSysCurRange lists.
        rangeF7Param.setUserRange(kd.epm.eb.common.utils.CollectionUtils.asList(new String[]{RangeEnum.ONLY.getIndStr(),
                RangeEnum.DIRECTSUB_EXCLUDE.getIndStr(), RangeEnum.DIRECTSUB.getIndStr(),
                RangeEnum.ALL_EXCLUDE.getIndStr(), RangeEnum.ALL.getIndStr(),
                RangeEnum.ALL_DETAIL.getIndStr(), RangeEnum.ALL_NOTDETAIL.getIndStr()}));
        String templateArea = this.getTemplateArea();
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        Long viewId = this.getViewId(dimNumber, dimensionViews, templateArea);
        rangeF7Param.setEnableView(true);
        // Property display and exclusion options are enabled only outside the page area, so page
        // dimensions can neither pick properties nor exclude members.
        boolean notPageBoolean = !TemplateAreaEnum.PAGE.getNumber().equals(templateArea);
        rangeF7Param.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_F7_TEMPLATE));
        rangeF7Param.setOpenProperty(notPageBoolean);
        rangeF7Param.getShowCustomProperties().add(SysDimensionEnum.AuditTrail.getMemberTreemodel());
        rangeF7Param.setIsNeedVar("isNeedVar");
        List<String> sysCurVarDims = this.getTemplateModel().getSysCurVarDims();
        // System variables are offered only when the template lists at least one system
        // current-variable dimension.
        rangeF7Param.setNeedSysVar(CollectionUtils.isNotEmpty(sysCurVarDims));
        rangeF7Param.setQueryDecompose(true);
        // BudgetPeriod is the only dimension for which the root may be chosen in the range picker.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            rangeF7Param.setCanSelectRootBoolean(true);
        }
        rangeF7Param.setBizModelId(busModelByDataSet);
        rangeF7Param.setDatasetId(datasetID);

        rangeF7Param.setInContainerF7Param(inContainerF7Param);

        rangeF7Param.setNeedPermCheck(false);
        rangeF7Param.setShowExclude(notPageBoolean);
        // With exclusion shown, members flagged for removal in the starting conditions are passed
        // as excluded ids, and the exclusion parameter comes from TemplateRemoveHelper.
        if (rangeF7Param.isShowExclude()) {
            if (CollectionUtils.isNotEmpty(rangeF7Param.getCon_list())) {
                rangeF7Param.setExcludeMemberIds(TemplateRemoveHelper.getInstance().getExcludeMemberIdSet(rangeF7Param.getCon_list()));
            }
            rangeF7Param.setExcludeParam(TemplateRemoveHelper.getInstance().getExcludeParam());
        }
        rangeF7Param.setSupportPropSetting(true);
        rangeF7Param.setPropSettingString(this.getPropSettingString(templateModel, templateArea, dimNumber));
        CustomF7utils.openCustomF7Range(this.getModelId(), dimNumber, viewId, this.getView(), rangeF7Param);
    }


    /**
     * Returns null for Metric and for the page area. On row or column it returns the property
     * setting of the focused partition's entry for the dimension, and null when the partition has
     * no entry for that dimension.
     */
    public String getPropSettingString(ITemplateModel templateModel, String templateArea, String dimNumber) {
        if (SysDimensionEnum.Metric.getNumber().equals(dimNumber)) {
            return null;
        }
        if (TemplateAreaEnum.PAGE.getNumber().equals(templateArea)) {
            // 页面区域维度不支持选择属性
            return null;
        } else if (TemplateAreaEnum.ROW.getNumber().equals(templateArea)) {
            String focusNodeNumber = this.getRowColFocusNodeNumber();
            RowColPartition rowColPartition = getRowColPartitionByFocusNodeNumber(templateModel.getPartitionSetting().getRowPartition(), focusNodeNumber);
            IRowColDimensionEntry rowColDimensionEntry = LambdaUtils.getTarget(rowColPartition.getRowColDimensionEntries(), item -> dimNumber.equals(item.getDimension().getNumber()));
            if (rowColDimensionEntry != null) {
                return rowColDimensionEntry.getPropSettingString();
            }
        } else if (TemplateAreaEnum.COL.getNumber().equals(templateArea)) {
            String focusNodeNumber = this.getRowColFocusNodeNumber();
            RowColPartition rowColPartition = getRowColPartitionByFocusNodeNumber(templateModel.getPartitionSetting().getColPartition(), focusNodeNumber);
            IRowColDimensionEntry rowColDimensionEntry = LambdaUtils.getTarget(rowColPartition.getRowColDimensionEntries(), item -> dimNumber.equals(item.getDimension().getNumber()));
            if (rowColDimensionEntry != null) {
                return rowColDimensionEntry.getPropSettingString();
            }
        }
        return null;
    }


    private Long getViewId(String dimNumber, Map<String, Long> dimensionViews, String templateArea) {
        // Returns 0 when the area is none of the three; otherwise returns what the view map holds
        // for the key, which is null when the key is absent. Example: row area, focused part
        // mapped to "r1", dimension "Entity" looks up "Entity_r1"; a part without a mapping looks
        // up plain "Entity".
        Long viewId = 0L;
        if (TemplateAreaEnum.PAGE.getNumber().equals(templateArea)) {
            viewId = dimensionViews.get(dimNumber);
        } else if (TemplateAreaEnum.ROW.getNumber().equals(templateArea) ||
                TemplateAreaEnum.COL.getNumber().equals(templateArea)) {
            viewId = dimensionViews.get(dimNumber + this.getRowColDimKeySuffix(templateArea,
                    this.getRowColFocusNodeNumber()));
        }
        return viewId;
    }

    private void sendMsgByF7Form(String currF7Form) {
        // The command goes to the picker form that was open before this call (or to the new one on
        // the first call), with "f7return" for the single-select view and "f8return" otherwise;
        // the cache then records the new form. Example: switching from eb_memberf8 to
        // eb_memberf7_view sends "f8return" to eb_memberf8.
        String f7Form = this.getPageCache().get(CACHE_CURR_F7);
        if (StringUtils.isEmpty(f7Form)) {
            f7Form = currF7Form;
        }
        String operation = "f8return";
        if (f7Form.equals("eb_memberf7_view")) {
            operation = "f7return";
        }
        this.getPageCache().put(CACHE_CURR_F7, currF7Form);
        // 通知上一个F7页面返回所选数据
        CommandParam commandParam = new CommandParam("eb_templatef7", f7Form, operation, new Object[0]);
        this.sendMsg(this.getView(), commandParam);
    }

    private String getRowColFocusNode() {
        // Tree node id (the part's id as a string) of the focused part, or null when nothing is
        // focused.
        return this.getPageCache().get(CACHE_TEMPLATE_RC_TREE_FOCUS_NODE);
    }

    private String getRowColFocusNodeNumber() {
        return this.getPageCache().get(CACHE_TEMPLATE_RC_TREE_FOCUS_NODE_NUMBER);
    }

    @Override
    public void dealMsg(CommandParam com) {
        try {
            String operation = com.getOperation();
            // Both return operations are handled the same way; the shape of the returned data
            // decides between single-select and range results.
            switch (operation) {
                case "f7return":
                case "f8return":
                    this.returnSelectedData2Template(com);
                    break;
                default:
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BgTemplateF7Plugin#dealMsg", ex);
        }

    }

    @SuppressWarnings("ConstantConditions")
    private void returnSelectedData2Template(CommandParam com) {
        // Expected parameters: 0 the selection, 1 the dimension number, 2 the view id, 3 the area,
        // 4 the part number, and an optional 5 the property setting; with fewer than five the
        // message is ignored. The area and part come from the message, not from the current form
        // state, because the reply describes the picker that was open before a switch.
        List<Object> param = com.getParam();
        if (CollectionUtils.isEmpty(param) || param.size() < 5) {
            return;
        }
        Object returnData = param.get(0);
        String dimNumber = ((String) param.get(1));
        Long viewId = (Long) param.get(2);
        String templateArea = (String) param.get(3);
        String focusNodeNumber = (String) param.get(4);
        String propSettingString = param.size() > 5 ? (String) param.get(5) : null;

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        ITemplateModel templateModel = this.getTemplateModel();
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();

        // The dimension is looked up by number in the model cache and wrapped for any new page or
        // viewpoint entry.
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        DefaultDimension defaultDimension = new DefaultDimension(dimension.getId(), dimension.getName(),
                dimension.getNumber(), dimension.getSeq());
        List<Map<String, String>> returnDataList = this.getF7ReturnDataList(returnData);
        // The view is recorded before the members, using the same area and part from the message,
        // so its key matches the part the selection belongs to.
        this.updateTemplateDimensionView(templateModel, dimNumber, viewId, templateArea, focusNodeNumber);
        if (TemplateAreaEnum.PAGE.getNumber().equals(templateArea)) {
            this.returnSelectedData2TemplateByPage(dimNumber, templateModel, defaultDimension, returnDataList);
        } else if (TemplateAreaEnum.ROW.getNumber().equals(templateArea)) {
            List<RowColPartition> rowColPartitions = partitionSetting.getRowPartition();
            this.returnSelectedData2TemplateByRowCol(focusNodeNumber, dimNumber, rowColPartitions, returnDataList, propSettingString);
        } else if (TemplateAreaEnum.COL.getNumber().equals(templateArea)) {
            List<RowColPartition> rowColPartitions = partitionSetting.getColPartition();
            this.returnSelectedData2TemplateByRowCol(focusNodeNumber, dimNumber, rowColPartitions, returnDataList, propSettingString);
        }
        // 缓存最新数据
        this.getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
    }

    private void returnSelectedData2TemplateByPage(String dimNumber, ITemplateModel templateModel, DefaultDimension defaultDimension, List<Map<String, String>> returnDataList) {
        // An empty result clears the dimension. A single result for Entity or a hidden dimension
        // becomes a viewpoint member and removes any page entry; a single result for another
        // dimension, or several results, become page members and remove any viewpoint entry.
        // Example: two Account members give one Account page entry with both.
        List<IPageDimensionEntry> pageMemEntry = templateModel.getPagemembentry();
        List<IViewPointDimensionEntry> viewPointMemEntry = templateModel.getViewpointmembentry();
        boolean isEnt = SysDimensionEnum.Entity.getNumber().equals(dimNumber);
        if (returnDataList.isEmpty()) {
            // 清空当前本次选择维度的所有数据
            this.clearSelectMemberByPageView(dimNumber, defaultDimension, pageMemEntry, viewPointMemEntry, isEnt);
        } else if (returnDataList.size() == 1) {
            // 处理单选数据
            Map<String, String> map = returnDataList.get(0);
            if (isEnt) {
                this.removePageAndHandleView(dimNumber, defaultDimension, pageMemEntry, viewPointMemEntry,
                        map, Integer.parseInt(map.get("scope")));
            } else {
                List<String> hideDimListCache = this.getHideDimListCache();
                int scope = Integer.parseInt(map.get("scope"));
                if (hideDimListCache.contains(dimNumber)) {
                    this.removePageAndHandleView(dimNumber, defaultDimension, pageMemEntry, viewPointMemEntry, map, scope);
                } else {
                    this.removeViewAndHandlePage(dimNumber, defaultDimension, returnDataList, pageMemEntry, viewPointMemEntry);
                }
            }
        } else {
            // 否则，处理F8数据，移出视点维度相关配置，然后处理页面维度
            this.removeViewAndHandlePage(dimNumber, defaultDimension, returnDataList, pageMemEntry, viewPointMemEntry);
        }

    }

    /**
     * 清空指定维度的所有选择数据
     *
     * @param dimNumber        页面维度或者视点维度number
     * @param defaultDimension
     * @param pageMemEntry
     * @param viewPointMemEntry
     * @param isEnt
     */
    private void clearSelectMemberByPageView(String dimNumber, DefaultDimension defaultDimension,
                                             List<IPageDimensionEntry> pageMemEntry,
                                             List<IViewPointDimensionEntry> viewPointMemEntry,
                                             boolean isEnt) {
        // Entity keeps a page entry: the viewpoint entry is dropped and the page entry is emptied,
        // or created empty if missing. Other dimensions keep their entries but lose their members,
        // with page members cleared and the viewpoint member set to null.
        if (isEnt) {
            viewPointMemEntry.removeIf(e -> e.getDimension().getNumber().equals(dimNumber));
            if (pageMemEntry.stream().anyMatch(e -> e.getDimension().getNumber().equals(dimNumber))) {
                pageMemEntry.stream().filter(e -> e.getDimension().getNumber().equals(dimNumber)).forEach(e -> e.getMembers().clear());
            } else {
                // 实体维度不在页面维度中时，新增空的页面维度
                IPageDimensionEntry pageDimensionEntry = new DefaultPageDimensionEntry();
                pageDimensionEntry.setDimension(defaultDimension);
                pageMemEntry.add(pageDimensionEntry);
            }

        } else {
            if (pageMemEntry.stream().anyMatch(e -> e.getDimension().getNumber().equals(dimNumber))) {
                pageMemEntry.stream().filter(e -> e.getDimension().getNumber().equals(dimNumber)).forEach(e -> e.getMembers().clear());
            }
            if (viewPointMemEntry.stream().anyMatch(e -> e.getDimension().getNumber().equals(dimNumber))) {
                viewPointMemEntry.stream().filter(e -> e.getDimension().getNumber().equals(dimNumber)).forEach(e -> e.setMember(null));
            }
        }
    }


    /**
     * 清空指定页面维度的所有视点数据，然后处理页面数据
     *
     * @param dimNumber        页面维度或者视点维度number
     * @param defaultDimension
     * @param returnDataList
     * @param pageMemEntry
     * @param viewPointMemEntry
     */
    private void removeViewAndHandlePage(String dimNumber, DefaultDimension defaultDimension,
                                         List<Map<String, String>> returnDataList,
                                         List<IPageDimensionEntry> pageMemEntry,
                                         List<IViewPointDimensionEntry> viewPointMemEntry) {
        // Every returned member is marked as not excluded, and an existing page entry has its
        // whole member list replaced, not merged; a missing entry is created and appended.
        viewPointMemEntry.removeIf(e -> e.getDimension().getNumber().equals(dimNumber));
        if (pageMemEntry.stream().anyMatch(e -> e.getDimension().getNumber().equals(dimNumber))) {
            pageMemEntry.stream().filter(e -> e.getDimension().getNumber().equals(dimNumber))
                    .forEach(e -> {
                        List<IDimensionMember> members1 = new ArrayList<>(16);
                        for (Map<String, String> map1 : returnDataList) {
                            DefaultDimMember defaultDimMember1 = this.getDefaultDimMember(map1);
                            defaultDimMember1.setExclude(false);
                            members1.add(defaultDimMember1);
                        }
                        e.setMembers(members1);
                    });
        } else {
            IPageDimensionEntry pageDimensionEntry = new DefaultPageDimensionEntry();
            pageDimensionEntry.setDimension(defaultDimension);
            List<IDimensionMember> members = new ArrayList<>(16);
            for (Map<String, String> map : returnDataList) {
                DefaultDimMember defaultDimMember = this.getDefaultDimMember(map);
                defaultDimMember.setExclude(false);
                members.add(defaultDimMember);
            }
            pageDimensionEntry.setMembers(members);
            pageMemEntry.add(pageDimensionEntry);
        }
    }

    /**
     * 移出指定维度的页面数据，然后处理视点维度单选数据
     *
     * @param dimNumber         页面维度或者视点维度number
     * @param defaultDimension
     * @param pageMemEntry
     * @param viewPointMemEntry
     * @param map
     * @param scope
     */
    private void removePageAndHandleView(String dimNumber, DefaultDimension defaultDimension,
                                         List<IPageDimensionEntry> pageMemEntry,
                                         List<IViewPointDimensionEntry> viewPointMemEntry, Map<String, String> map, int scope) {
        // The returned member is marked as not excluded and either replaces the member of each
        // matching viewpoint entry or goes into a new viewpoint entry appended to the list.
        pageMemEntry.removeIf(e -> e.getDimension().getNumber().equals(dimNumber));
        DefaultDimMember defaultDimMember = this.getDefaultDimMember(map);
        defaultDimMember.setExclude(false);
        if (viewPointMemEntry.stream().anyMatch(e -> e.getDimension().getNumber().equals(dimNumber))) {
            viewPointMemEntry.stream().filter(e -> e.getDimension().getNumber().equals(dimNumber)).forEach(e -> e.setMember(defaultDimMember));
        } else {
            IViewPointDimensionEntry viewPointDimensionEntry = new DefaultViewPointDimensionEntry();
            viewPointDimensionEntry.setDimension(defaultDimension);
            viewPointDimensionEntry.setMember(defaultDimMember);
            viewPointMemEntry.add(viewPointDimensionEntry);
        }
    }

    private void updateTemplateDimensionView(ITemplateModel templateModel, String dimNumber, Long viewId, String templateArea, String focusNodeNumber) {
        // Dimensions in View.NoViewDimNums and empty view ids leave the view map untouched;
        // otherwise the key is built the same way as in getViewId.
        if (View.NoViewDimNums.contains(dimNumber) || IDUtils.isEmptyLong(viewId)) {
            return;
        }
        String suffix = this.getRowColDimKeySuffix(templateArea, focusNodeNumber);
        String viewKey = dimNumber + suffix;
        this.updateTemplateDimensionView(viewId, viewKey, templateModel.getDimemsionViews());
    }

    private String getRowColDimKeySuffix(String templateArea, String focusNodeNumber) {
        // Page area gives an empty suffix, and so does a row or column part with no entry in its
        // map. Example: a part mapped to "c2" gives "_c2".
        String suffix = "";
        String mapping = "";
        if (templateArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            Map<String, String> rowDimKeyMap = this.getRowDimKeySuffixMap();
            mapping = rowDimKeyMap.getOrDefault(focusNodeNumber, "");
        } else if (templateArea.equals(TemplateAreaEnum.COL.getNumber())) {
            Map<String, String> colDimKeyMap = this.getColDimKeySuffixMap();
            mapping = colDimKeyMap.getOrDefault(focusNodeNumber, "");
        }
        if (StringUtils.isNotEmpty(mapping)) {
            suffix = "_" + mapping;
        }
        return suffix;
    }

    private void updateTemplateDimensionView(Long viewId, String viewKey, Map<String, Long> dimensionView) {
        // Either branch ends with viewKey mapped to viewId.
        if (dimensionView.containsKey(viewKey)) {
            Long srcViewId = dimensionView.get(viewKey);
            if (!viewId.equals(srcViewId)) {
                dimensionView.put(viewKey, viewId);
            }
        } else {
            dimensionView.put(viewKey, viewId);
        }
    }

    @NotNull
    private List<Map<String, String>> getF7ReturnDataList(Object returnData) {
        List<Map<String, String>> returnDataList = new ArrayList<>(16);
        if (returnData instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) returnData;
            for (DynamicObject row : rows) {
                Map<String, String> map = new HashMap<>(16);
                map.put("id", row.getString("memberid"));
                map.put("scope", row.getString("scope"));
                map.put("number", row.getString("number"));
                map.put("name", row.getString("name"));
                map.put("pid", row.getString("pid"));
                map.put("viewid", row.getString("viewid"));
                map.put("type", row.getString("type"));
                map.put("exclude", row.getString("exclude"));
                map.put("isleaf", "0");
                map.put("shownumber", row.getString("shownumber"));
                map.put("longnumber", row.getString("longnumber"));
                returnDataList.add(map);
            }

        } else if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            for (ListSelectedRow row : rows) {
                String name = this.getDataMapValue(row, "name", "");
                Map<String, String> map = new HashMap<>(16);
                map.put("id", this.getDataMapValue(row, "memberid", "0"));
                map.put("scope", String.valueOf(RangeEnum.ONLY.getIndex()));
                map.put("number", this.getDataMapValue(row, "number", ""));
                map.put("name", name);
                map.put("pid", this.getDataMapValue(row, "pid", "0"));
                map.put("viewid", this.getDataMapValue(row, "viewid", "0"));
                map.put("type", this.getDataMapValue(row, "type", ""));
                map.put("exclude", "0");
                // isleaf is read as a Boolean from the data map: true gives "1", false or missing
                // gives "0".
                map.put("isleaf", row.getDataMap().get("isleaf") == null ? "0" : (Boolean) row.getDataMap().get("isleaf") ? "1" : "0");
                map.put("shownumber", this.getDataMapValue(row, "shownumber", ""));
                map.put("longnumber", this.getDataMapValue(row, "longnumber", ""));
                returnDataList.add(map);
            }
        }
        return returnDataList;
    }

    private String getDataMapValue(ListSelectedRow row, String key, String defaultValue) {
        // Returns the value's string form, or the default when the key is missing or maps to null.
        return row.getDataMap().get(key) == null ? defaultValue : row.getDataMap().get(key).toString();
    }

    private String getCurrTemplateDim() {
        return this.getPageCache().get(CACHE_CURR_TEMPLATEDIM);
    }


    /**
     * 行区域，列区域，返回数据
     *
     * @param focusNodeNumber
     * @param dimNumber
     * @param rowColPartitions
     * @param returnDataList
     * @param propSettingString
     */

    public void returnSelectedData2TemplateByRowCol(String focusNodeNumber, String dimNumber,
                                                    List<RowColPartition> rowColPartitions, List<Map<String, String>> returnDataList, String propSettingString) {
        // Nothing changes when the part number matches no partition. An empty result clears the
        // metric members or the matching entry's members; a non-empty result replaces them. A
        // dimension without an entry in the partition is ignored, and the property setting is
        // stored only together with a non-empty result.
        RowColPartition rowColPartition = this.getRowColPartitionByFocusNodeNumber(rowColPartitions, focusNodeNumber);
        if (rowColPartition == null) {
            return;
        }
        if (returnDataList.isEmpty()) {
            // 清空行/列指定维度数据源
            if (dimNumber.equals(SysDimensionEnum.Metric.getNumber())) {
                rowColPartition.getMetricDimMmebers().clear();
            } else {

                IRowColDimensionEntry rowColDimensionEntry =
                        LambdaUtils.getTarget(rowColPartition.getRowColDimensionEntries(),
                                item -> dimNumber.equals(item.getDimension().getNumber()));

                if (rowColDimensionEntry != null) {
                    rowColDimensionEntry.getMembers().clear();
                }
            }
        } else {
            // 赋值到指定数据源
            if (dimNumber.equals(SysDimensionEnum.Metric.getNumber())) {
                rowColPartition.setMetricDimMmebers(returnDataList.stream().map(item -> this.getDefaultMetricDimMember(item)).collect(Collectors.toList()));
            } else {
                IRowColDimensionEntry rowColDimensionEntry =
                        LambdaUtils.getTarget(rowColPartition.getRowColDimensionEntries(),
                                item -> dimNumber.equals(item.getDimension().getNumber()));

                if (rowColDimensionEntry != null) {
                    //属性
                    rowColDimensionEntry.setPropSettingString(propSettingString);
                    //成员
                    rowColDimensionEntry.setMembers(returnDataList.stream().map(item -> this.getDefaultDimMember(item)).collect(Collectors.toList()));
                }

            }
        }
    }

    @NotNull
    private DefaultMetricDimMmeber getDefaultMetricDimMember(Map<String, String> map) {
        // Every field comes from the map built by getF7ReturnDataList; "exclude" and "isleaf" are
        // true only for "1", and scope is parsed with Integer.parseInt, which throws on a missing
        // or non-numeric value.
        DefaultMetricDimMmeber metricDimMember = new DefaultMetricDimMmeber();
        metricDimMember.setId(IDUtils.toLong(map.get("id")));
        metricDimMember.setName(map.get("name"));
        metricDimMember.setNumber(map.get("number"));
        metricDimMember.setScope(Integer.parseInt(map.get("scope")));
        metricDimMember.setShowNumber(map.get("shownumber"));
        metricDimMember.setLongNumber(map.get("longnumber"));
        metricDimMember.setType(map.get("type"));
        metricDimMember.setExclude(map.get("exclude").equals("1"));
        metricDimMember.setLeaf(map.get("isleaf").equals("1"));
        return metricDimMember;
    }

    @NotNull
    private DefaultDimMember getDefaultDimMember(Map<String, String> map) {
        DefaultDimMember dimMember = new DefaultDimMember(IDUtils.toLong(map.get("id")), map.get("name"),
                map.get("number"), Integer.parseInt(map.get("scope")), map.get("isleaf").equals("1"),
                map.get("exclude").equals("1"), map.get("type"));
        dimMember.setShowNumber(map.get("shownumber"));
        dimMember.setLongNumber(map.get("longnumber"));
        return dimMember;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void click(EventObject evt) {
        try {
            String key = ((Control) evt.getSource()).getKey();
            // 处理模板维度按钮
            String currSign = this.getPageCache().get(CACHE_CURR_TEMPLATEDIM_SIGN);
            if (key.equals(currSign)) {
                return;
            }
            // For a dynamic dimension button, the matching map selects that dimension and opens
            // its picker, and the previously selected button is reset to black text without a
            // border; toolbar keys never pass checkControlKey and fall through to the switch.
            if (this.checkControlKey(key)) {
                List<Map<String, String>> list = this.getTemplateAreaDims(this.getTemplateArea());
                for (Map<String, String> map : list) {
                    String sign = map.get("sign");
                    if (key.equals(sign)) {
                        String number = map.get("number");
                        this.chooseTemplateDim(key, number);
                        this.showF7F8(this.getTemplateArea(), number);
                    } else if (sign.equals(currSign)) {
                        this.updateButtonMetadata(sign, null, "black");
                    }
                }
                return;
            }
            switch (key) {
                case BTN_ADDRC:
                    // 行，列容器添加子节点
                    this.addTemplatePart();
                    break;
                case BTN_EDITRC:
                    this.editTemplatePart();
                    break;
                case BTN_DELRC:
                    this.deleteTemplatePart();
                    break;
                case BTN_MOVEUPRC:
                    this.moveUpTemplatePart();
                    break;
                case BTN_MOVEDOWNRC:
                    this.moveDownTemplatePart();
                    break;
                case BTN_OK:
                    this.returnData();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BgTemplateF7Plugin#click", e);
        }

    }

    private void returnData() {
        // The open picker is first asked to return its selection, then the cached working model
        // goes to the parent. The "close" flag set here tells beforeClosed to skip the rollback.
        this.sendMsgByF7Form(this.getPageCache().get(CACHE_CURR_F7));
        this.getView().returnDataToParent(this.getPageCache().get("TemplateModel"));
        this.getPageCache().put("close", "true");
        this.getView().close();
    }

    /**
     * 选择模板维度，更改按钮状态
     *
     * @param key    按钮标识
     * @param number 所选维度
     */
    private void chooseTemplateDim(String key, String number) {
        // Marks the button with a 1px blue border on all four sides and blue text, then caches
        // both the dimension number, read by showF7 and showF8, and the button key, checked by
        // click to ignore repeats.
        Map<String, Object> borders = new HashMap<>();
        String bStyle = "1px_solid_#0e5fd8";
        borders.put("r", bStyle);
        borders.put("l", bStyle);
        borders.put("t", bStyle);
        borders.put("b", bStyle);
        String color = "#0e5fd8";
        this.updateButtonMetadata(key, borders, color);
        this.getPageCache().put(CACHE_CURR_TEMPLATEDIM, number);
        this.getPageCache().put(CACHE_CURR_TEMPLATEDIM_SIGN, key);
    }

    private void updateButtonMetadata(String key, Map<String, Object> borders, String color) {
        // Sends the text colour as "fc" and the borders under "s" → "b"; passing null borders
        // removes the highlight.
        Map<String, Object> item = new HashMap<>();
        item.put("fc", color);
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put("b", borders);
        item.put("s", styleMap);
        this.getView().updateControlMetadata(key, item);
    }

    private void updateFlexTemplateRowColMetadata(String key, Map<String, Object> borders, boolean visible) {
        // Sets visibility first, then sends the border style; null borders clear it.
        this.getView().setVisible(visible, key);
        Map<String, Object> item = new HashMap<>();
        Map<String, Object> styleMap = new HashMap<>();
        styleMap.put("b", borders);
        item.put("s", styleMap);
        this.getView().updateControlMetadata(key, item);
    }

    /**
     * 编辑树节点
     */
    private void editTemplatePart() {
        // With a focused part, opens its record in a modal edit form; the result comes back
        // through closedCallBack.
        String focusNodeId = this.getRowColFocusNode();
        if (StringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有选择任何节点。",
                    "BgTemplateF7Plugin_2", "epm-eb-formplugin", new Object[0]));
        } else {
            this.showTemplatePartEditForm(IDUtils.toLong(focusNodeId));
        }
    }


    /**
     * 下移节点
     */
    @SuppressWarnings("ConstantConditions")
    private void moveDownTemplatePart() {
        // Finds the next part of the same model, template and area by taking the one with the
        // smallest dseq greater than the selected one, then swaps the two dseq values and saves
        // both. Example: selected dseq 2 and next dseq 5 end as 5 and 2. The cached model's
        // partitions are swapped to match, and the tree is rebuilt with the same part focused.
        String focusNodeId = this.getRowColFocusNode();
        String focusNodeNumber = this.getRowColFocusNodeNumber();
        if (StringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有选择任何节点。",
                    "BgTemplateF7Plugin_2", "epm-eb-formplugin", new Object[0]));
        } else {
            String fields = "id,dseq";
            String entityNumber = "eb_templatepart";
            DynamicObject selectPart = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(focusNodeId), entityNumber, fields);
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", this.getModelId());
            builder.add("template", "=", this.getTemplateId());
            String templateArea = this.getTemplateArea();
            builder.add("parttype", "=", templateArea);
            builder.add("dseq", ">", selectPart.getInt("dseq"));
            DynamicObjectCollection dcs = QueryServiceHelper.query("queryPartBrother", entityNumber,
                    "id,number", builder.toArray(), "dseq", 1);
            if (dcs == null || dcs.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("当前节点已经是最后一个节点。",
                        "BgTemplateF7Plugin_3", "epm-eb-formplugin", new Object[0]));
            } else {
                DynamicObject targetPart = dcs.get(0);
                targetPart = BusinessDataServiceHelper.loadSingle(targetPart.get("id"), entityNumber, fields);
                if (targetPart == null) {
                    return;
                }
                int selectSeq = selectPart.getInt("dseq");
                int targetDeq = targetPart.getInt("dseq");
                targetPart.set("dseq", selectSeq);
                selectPart.set("dseq", targetDeq);
                SaveServiceHelper.update(new DynamicObject[]{selectPart, targetPart});
                this.swapRowCol(focusNodeNumber, templateArea, targetPart);
                // Re-caches the focused id so that focusSomeoneTemplatePartTree can find the node
                // after the tree is rebuilt.
                this.putRowColFocusNode(focusNodeId);
                this.initTemplatePartTree(FOCUS_SOMEONE_TEMPLATE_RC_TREE_NODE);
            }
        }
    }

    private void swapRowCol(String focusNodeNumber, String templateArea, DynamicObject targetPart) {
        // Swaps the two partitions, located by part number, in the axis list of the cached model
        // and writes the model back, so the model's order follows the new dseq order.
        ITemplateModel templateModel = this.getTemplateModel();
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        List<RowColPartition> rowColPartitions = new ArrayList<>(16);
        if (TemplateAreaEnum.ROW.getNumber().equals(templateArea)) {
            rowColPartitions = partitionSetting.getRowPartition();
        } else if (TemplateAreaEnum.COL.getNumber().equals(templateArea)) {
            rowColPartitions = partitionSetting.getColPartition();
        }
        int srcIndex = 0;
        int tarIndex = 0;
        String tarNumber = targetPart.getString("number");
        for (int i = 0; i < rowColPartitions.size(); i++) {
            RowColPartition rowColPartition = rowColPartitions.get(i);
            if (rowColPartition.getRowColNumber().equals(focusNodeNumber)) {
                srcIndex = i;
            }
            if (rowColPartition.getRowColNumber().equals(tarNumber)) {
                tarIndex = i;
            }
        }
        RowColPartition temp = rowColPartitions.get(srcIndex);
        rowColPartitions.set(srcIndex, rowColPartitions.get(tarIndex));
        rowColPartitions.set(tarIndex, temp);
        this.getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
    }

    @SuppressWarnings("ConstantConditions")
    private void putRowColFocusNode(String focusNodeId) {
        // Stores the node id, then looks among the root's direct children for that id and caches
        // the part number from the node's data row. If the id is null or not found, the cached
        // number keeps its previous value.
        this.getPageCache().put(CACHE_TEMPLATE_RC_TREE_FOCUS_NODE, focusNodeId);
        String templateRcTreeCache = this.getPageCache().get(CACHE_TEMPLATE_RC_TREE);
        if (StringUtils.isNotEmpty(templateRcTreeCache) && StringUtils.isNotEmpty(focusNodeId)) {
            TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(templateRcTreeCache);
            List<TreeNode> children = root.getChildren();
            if (children != null) {
                for (TreeNode child : children) {
                    if (child.getId().equals(focusNodeId) && child.getData() instanceof DynamicObject) {
                        DynamicObject templatePart = (DynamicObject) child.getData();
                        this.getPageCache().put(CACHE_TEMPLATE_RC_TREE_FOCUS_NODE_NUMBER, templatePart.getString("number"));
                        break;
                    }
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void moveUpTemplatePart() {
        String focusNodeId = this.getRowColFocusNode();
        String focusNodeNumber = this.getRowColFocusNodeNumber();
        if (StringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有选择任何节点。",
                    "BgTemplateF7Plugin_2", "epm-eb-formplugin", new Object[0]));
        } else {
            String fields = "id,dseq";
            String entityNumber = "eb_templatepart";
            DynamicObject selectPart = BusinessDataServiceHelper.loadSingle(IDUtils.toLong(focusNodeId), entityNumber, fields);
            int beginSelSeq = selectPart.getInt("dseq");
            if (beginSelSeq <= 1) {
                this.getView().showTipNotification(ResManager.loadKDString("当前节点已经是第一个节点。",
                        "BgTemplateF7Plugin_4", "epm-eb-formplugin", new Object[0]));
            } else {
                QFBuilder builder = new QFBuilder();
                builder.add("model", "=", this.getModelId());
                builder.add("template", "=", this.getTemplateId());
                String templateArea = this.getTemplateArea();
                builder.add("parttype", "=", templateArea);
                builder.add("dseq", "<", beginSelSeq);
                DynamicObjectCollection dcs = QueryServiceHelper.query("queryPartBrother", entityNumber, "id,number",
                        builder.toArray(), "dseq desc", 1);
                if (dcs == null || dcs.isEmpty()) {

                    this.getView().showTipNotification(ResManager.loadKDString("当前节点已经是第一个节点。",
                            "BgTemplateF7Plugin_4", "epm-eb-formplugin", new Object[0]));
                } else {
                    DynamicObject targetPart = dcs.get(0);
                    targetPart = BusinessDataServiceHelper.loadSingle(targetPart.get("id"), entityNumber, fields);
                    if (targetPart == null) {
                        return;
                    }
                    int targetSelSeq = targetPart.getInt("dseq");
                    targetPart.set("dseq", beginSelSeq);
                    selectPart.set("dseq", targetSelSeq);
                    SaveServiceHelper.update(new DynamicObject[]{selectPart, targetPart});
                    this.swapRowCol(focusNodeNumber, templateArea, targetPart);
                    this.putRowColFocusNode(focusNodeId);
                    this.initTemplatePartTree(FOCUS_SOMEONE_TEMPLATE_RC_TREE_NODE);
                }
            }
        }
    }

    private void deleteTemplatePart() {
        // Refuses to delete when the area has a single stored part. Otherwise the stored part is
        // deleted at once, its view keys and suffix mapping are removed, its partition is dropped
        // from the cached model, and the tree is rebuilt with the last part focused.
        String focusNodeId = this.getRowColFocusNode();
        String rowColFocusNodeNumber = this.getRowColFocusNodeNumber();
        if (StringUtils.isEmpty(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有选择任何节点。",
                    "BgTemplateF7Plugin_2", "epm-eb-formplugin", new Object[0]));
        } else {
            QFBuilder builder = new QFBuilder();
            builder.add("model", "=", this.getModelId());
            builder.add("template", "=", this.getTemplateId());
            String templateArea = this.getTemplateArea();
            builder.add("parttype", "=", templateArea);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_templatepart", "id", builder.toArray());
            if (dynamicObjects.size() == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("需保留一个分区。",
                        "BgTemplateF7Plugin_9", "epm-eb-formplugin", new Object[0]));
                return;
            }
            TemplateHelper.deleteTemplatePartById(IDUtils.toLong(focusNodeId));
            ITemplateModel templateModel = this.getTemplateModel();
            IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
            List<RowColPartition> rowColPartitions = new ArrayList<>(16);
            if (templateArea.equals(TemplateAreaEnum.ROW.getNumber())) {
                rowColPartitions = partitionSetting.getRowPartition();
            } else if (templateArea.equals(TemplateAreaEnum.COL.getNumber())) {
                rowColPartitions = partitionSetting.getColPartition();
            }
            // Must run before removeIf, because it looks the partition up by number to know which
            // view keys to remove.
            this.removeDimensionViewByDeleteTemplatePart(rowColFocusNodeNumber, templateArea, templateModel, rowColPartitions);
            rowColPartitions.removeIf(e -> rowColFocusNodeNumber.equals(e.getRowColNumber()));
            this.getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
            this.initTemplatePartTree(FOCUS_LAST_TEMPLATE_RC_TREE_NODE);
        }
    }

    private void removeDimensionViewByDeleteTemplatePart(String rowColFocusNodeNumber, String templateArea,
                                                         ITemplateModel templateModel,
                                                         List<RowColPartition> rowColPartitions) {
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        RowColPartition rowColPartition =
                this.getRowColPartitionByFocusNodeNumber(rowColPartitions, rowColFocusNodeNumber);
        String rowColDimKeySuffix = this.getRowColDimKeySuffix(templateArea, rowColFocusNodeNumber);
        for (IRowColDimensionEntry rowColDimensionEntry : rowColPartition.getRowColDimensionEntries()) {
            IDimension dimension = rowColDimensionEntry.getDimension();
            String dimViewKey = dimension.getNumber() + rowColDimKeySuffix;
            dimensionViews.remove(dimViewKey);
        }
        if (templateArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            Map<String, String> rowDimKeySuffixMap = this.getRowDimKeySuffixMap();
            rowDimKeySuffixMap.remove(rowColFocusNodeNumber);
            this.getPageCache().put(CACHE_ROW_VIEW_INDEX_MAP, SerializationUtils.toJsonString(rowDimKeySuffixMap));
        } else if (templateArea.equals(TemplateAreaEnum.COL.getNumber())) {
            Map<String, String> colDimKeySuffixMap = this.getColDimKeySuffixMap();
            colDimKeySuffixMap.remove(rowColFocusNodeNumber);
            this.getPageCache().put(CACHE_COL_VIEW_INDEX_MAP, SerializationUtils.toJsonString(colDimKeySuffixMap));
        }

    }

    private void addTemplatePart() {
        // The stored part is created first to get its number; the new partition copies the last
        // partition of the axis, including its dimensions, members and views, and is appended
        // last, so the tree focuses the last node.
        String templateArea = this.getTemplateArea();
        TemplatePartPojo templatePartPojo = TemplateHelper.addTemplatePart(this.getModelId(), this.getTemplateId(), templateArea);
        ITemplateModel templateModel = this.getTemplateModel();
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        List<RowColPartition> rowColPartitions = new ArrayList<>(16);
        if (templateArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            rowColPartitions = partitionSetting.getRowPartition();
        } else if (templateArea.equals(TemplateAreaEnum.COL.getNumber())) {
            rowColPartitions = partitionSetting.getColPartition();
        }
        RowColPartition rowColPartition = rowColPartitions.get(rowColPartitions.size() - 1);
        String rowColNumber = templatePartPojo.getNumber();
        rowColPartitions.add(this.getNewRowColPartition(rowColPartition, rowColNumber));
        this.addRowColDimensionView(templateArea, templateModel, rowColPartition, rowColNumber);
        this.getPageCache().put("TemplateModel", TemplateModelJSONUtil.toJSONString(templateModel));
        this.initTemplatePartTree(FOCUS_LAST_TEMPLATE_RC_TREE_NODE);
    }

    private void addRowColDimensionView(String templateArea, ITemplateModel templateModel,
                                        RowColPartition rowColPartition, String rowColNumber) {
        Map<String, Long> dimensionViews = templateModel.getDimemsionViews();
        String _rowColNumber = rowColPartition.getRowColNumber();
        String rRowColDimKeySuffix = "";
        if (templateArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            Map<String, String> rowDimKeySuffixMap = this.getRowDimKeySuffixMap();
            // The suffix index is one past the highest index in use, and at least the map size.
            // Example: with entries r0 and r1, the new part gets "r2" and keys like "Entity_r2".
            int size = this.nextSuffixIndex(rowDimKeySuffixMap);
            rRowColDimKeySuffix = "_r" + size;
            rowDimKeySuffixMap.put(rowColNumber, "r" + size);
            this.getPageCache().put(CACHE_ROW_VIEW_INDEX_MAP, SerializationUtils.toJsonString(rowDimKeySuffixMap));
        } else if (templateArea.equals(TemplateAreaEnum.COL.getNumber())) {
            Map<String, String> colDimKeySuffixMap = this.getColDimKeySuffixMap();
            int size = this.nextSuffixIndex(colDimKeySuffixMap);
            rRowColDimKeySuffix = "_c" + size;
            colDimKeySuffixMap.put(rowColNumber, "c" + size);
            this.getPageCache().put(CACHE_COL_VIEW_INDEX_MAP, SerializationUtils.toJsonString(colDimKeySuffixMap));
        }
        String finalRRowColDimKeySuffix = rRowColDimKeySuffix;
        rowColPartition.getRowColDimensionEntries().forEach(rowColDimensionEntry -> {
            String dimensionNumber = rowColDimensionEntry.getDimension().getNumber();
            Long dimensionViewId = dimensionViews.get(dimensionNumber +
                    this.getRowColDimKeySuffix(templateArea, _rowColNumber));
            if (IDUtils.isNotEmptyLong(dimensionViewId)) {
                String dimViewKey = dimensionNumber + finalRRowColDimKeySuffix;
                dimensionViews.put(dimViewKey, dimensionViewId);
            }
        });

    }

    private int nextSuffixIndex(Map<String, String> suffixMap) {
        // Values whose text after the first character is not numeric are ignored. Example: values
        // "r0" and "r3" with size 2 give max(2, 1, 4) = 4; an empty map gives 0.
        int next = suffixMap.size();
        for (String value : suffixMap.values()) {
            String digits = StringUtils.substring(value, 1);
            if (StringUtils.isNumeric(digits)) {
                next = Math.max(next, Integer.parseInt(digits) + 1);
            }
        }
        return next;
    }

    @NotNull
    private RowColPartition getNewRowColPartition(RowColPartition rowColPartition, String number) {
        // The metric and member lists are new lists, but they hold the same member objects, and
        // each new entry shares its dimension, style and extra property with the source; combine,
        // quick-add, float and default parent are copied.
        RowColPartition newRowColPartition = new RowColPartition();
        newRowColPartition.setRowColNumber(number);
        List<IMetricDimMmeber> metricDimMembers = rowColPartition.getMetricDimMmebers();
        List<IMetricDimMmeber> newMetricDimMembers = new ArrayList<>(metricDimMembers.size());
        newMetricDimMembers.addAll(metricDimMembers);
        newRowColPartition.setMetricDimMmebers(newMetricDimMembers);
        newRowColPartition.setCombine(rowColPartition.isCombine());
        List<IRowColDimensionEntry> rowColDimensionEntries = rowColPartition.getRowColDimensionEntries();
        List<IRowColDimensionEntry> newRowColDimensionEntries = new ArrayList<>(rowColDimensionEntries.size());
        rowColDimensionEntries.forEach(rowColDimensionEntry -> {
            IRowColDimensionEntry newRowColDimensionEntry = new DefaultRowColDimensionEntry();
            newRowColDimensionEntry.setDimension(rowColDimensionEntry.getDimension());
            List<IDimensionMember> members = rowColDimensionEntry.getMembers();
            List<IDimensionMember> newMembers = new ArrayList<>(members.size());
            newMembers.addAll(members);
            newRowColDimensionEntry.setMembers(newMembers);
            newRowColDimensionEntry.setQuickAddNew(rowColDimensionEntry.isQuickAddNew());
            newRowColDimensionEntry.setFloat(rowColDimensionEntry.isFloat());
            newRowColDimensionEntry.setStyle(rowColDimensionEntry.getCellStyleInfo());
            newRowColDimensionEntry.setDefaultParentNum(rowColDimensionEntry.getDefaultParentNum());
            newRowColDimensionEntry.setExProp(rowColDimensionEntry.getExProp());
            newRowColDimensionEntries.add(newRowColDimensionEntry);
        });
        newRowColPartition.setRowColDimensionEntries(newRowColDimensionEntries);
        return newRowColPartition;
    }


    @Override
    public Long getModelId() {
        // Values from the show parameters are cast directly, so a parameter of another type fails
        // with ClassCastException.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (Long) formShowParameter.getCustomParam("model");
    }

    public Long getTemplateId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (Long) formShowParameter.getCustomParam("template");
    }

    public String getTemplateAreaByShowParam() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam("templateArea");
    }

    public String getTemplateModelByShowParam() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam("TemplateModel");
    }

    public String getPartNumberByShowParam() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam("partNumber");
    }

    public String getDimNumberByShowParam() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (String) formShowParameter.getCustomParam("dimNumber");
    }

    public Map<String, String> getRowDimKeySuffixMap() {
        // On first use it seeds the cache from the "rowViewIndexMap" show parameter, or an empty
        // map. Later calls parse a new map from JSON, so callers that change it must write it
        // back, as addRowColDimensionView and removeDimensionViewByDeleteTemplatePart do.
        String cacheRowViewIndexMap = this.getPageCache().get(CACHE_ROW_VIEW_INDEX_MAP);
        if (StringUtils.isEmpty(cacheRowViewIndexMap)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, String> rowViewIndexMap = (Map<String, String>) formShowParameter.getCustomParam("rowViewIndexMap");
            if (rowViewIndexMap == null) {
                rowViewIndexMap = new HashMap<>(0);
            }
            this.getPageCache().put(CACHE_ROW_VIEW_INDEX_MAP, SerializationUtils.toJsonString(rowViewIndexMap));
            return rowViewIndexMap;
        }
        Map<String, String> rowViewIndexMap = SerializationUtils.fromJsonString(cacheRowViewIndexMap, Map.class);
        return rowViewIndexMap;
    }

    public Map<String, String> getColDimKeySuffixMap() {
        // Column counterpart of getRowDimKeySuffixMap, seeded from the "colViewIndexMap" show
        // parameter.
        String cacheColViewIndexMap = this.getPageCache().get(CACHE_COL_VIEW_INDEX_MAP);
        if (StringUtils.isEmpty(cacheColViewIndexMap)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, String> colViewIndexMap = (Map<String, String>) formShowParameter.getCustomParam("colViewIndexMap");
            if (colViewIndexMap == null) {
                colViewIndexMap = new HashMap<>(0);
            }
            this.getPageCache().put(CACHE_COL_VIEW_INDEX_MAP, SerializationUtils.toJsonString(colViewIndexMap));
            return colViewIndexMap;
        }
        Map<String, String> colViewIndexMap = SerializationUtils.fromJsonString(cacheColViewIndexMap, Map.class);
        return colViewIndexMap;
    }

    @SuppressWarnings("ConstantConditions")
    public void initTemplatePartTree(String focusTreeNodeType) {
        // Rebuilds the tree from the stored parts ordered by dseq. With no parts the focus is
        // cleared; the page area simply returns, while row and column throw a business error
        // naming the area. Otherwise the root is cached, added and expanded, and the mode picks
        // the first, last or cached node to focus and click.
        TreeView tree = (TreeView) this.getView().getControl(TEMPLATE_RC_TREE);
        TreeNode root = new TreeNode();
        root.setId("root");
        tree.deleteAllNodes();
        List<TreeNode> templatePartNodes = this.listTemplatePartNodes();
        if (CollectionUtils.isEmpty(templatePartNodes)) {
            this.putRowColFocusNode(null);
            String templateArea = this.getTemplateArea();
            if (!templateArea.equals(TemplateAreaEnum.PAGE.getNumber())) {
                String area = this.getAreaMutiLang(templateArea);
                throw new KDBizException(ResManager.loadResFormat("该模板没有%1，请联系管理员。",
                        "BgTemplateF7Plugin_11", "epm-eb-formplugin", new Object[]{area}));
            }
            return;
        }
        for (TreeNode node : templatePartNodes) {
            root.addChild(node);
        }
        this.getPageCache().put(CACHE_TEMPLATE_RC_TREE, SerializationUtils.serializeToBase64(root));
        tree.addNode(root);
        tree.expand("root");
        switch (focusTreeNodeType) {
            case FOCUS_FIRST_TEMPLATE_RC_TREE_NODE:
                this.initTemplatePartTree(tree, root);
                break;
            case FOCUS_LAST_TEMPLATE_RC_TREE_NODE:
                this.addNewTemplatePartTree(tree, root);
                break;
            case FOCUS_SOMEONE_TEMPLATE_RC_TREE_NODE:
                this.focusSomeoneTemplatePartTree(tree, root);
                break;
            default:
        }
    }

    private void initTemplatePartTree(TreeView tree, TreeNode root) {
        // Focuses the first part and asks the tree to click it, so the dimension buttons and
        // picker follow the new focus.
        TreeNode node = root.getChildren().get(0);
        tree.focusNode(node);
        tree.treeNodeClick("root", node.getId());
    }

    private void addNewTemplatePartTree(TreeView tree, TreeNode root) {
        // Focuses the last part by dseq; after add or delete this is the newest or remaining last
        // part.
        TreeNode focusNode = root.getChildren().get(root.getChildren().size() - 1);
        tree.focusNode(focusNode);
        tree.treeNodeClick("root", focusNode.getId());
    }

    private void focusSomeoneTemplatePartTree(TreeView tree, TreeNode root) {
        // Looks up the cached id under the root, searching up to depth 10, and clicks it.
        String focusNode = this.getRowColFocusNode();
        tree.focusNode(root.getTreeNode(focusNode, 10));
        tree.treeNodeClick("root", focusNode);
    }

    /**
     * 节点点击事件，F7点击模板维度按钮
     *
     * @param evt node click event. contains {@link TreeView}
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        try {
            // Caches the focused id and its part number first, because the dimension lists,
            // default dimension and picker parameters all read them; the first-open flag decides
            // whether the caller's dimension is used.
            TreeView tree = (TreeView) evt.getSource();
            TreeView.TreeState state = tree.getTreeState();
            Map<String, Object> focusNode = state.getFocusNode();
            this.putRowColFocusNode(focusNode.get("id").toString());

            boolean firstOpen = FIRST_OPEN.equals(this.getPageCache().get(CACHE_FIRST_OPEN));
            this.handleTemplateDimAndShowF7F8(this.getTemplateArea(), firstOpen);
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BgTemplateF7Plugin#treeNodeClick", e);
        }

    }

    public List<TreeNode> listTemplatePartNodes() {
        // Each node uses the part id as its id and the name as its text, and keeps the query row
        // as data; "number" is selected so putRowColFocusNode can read it from the row.
        List<TreeNode> treeNodes = Lists.newArrayListWithExpectedSize(100);
        String selectFields = "id,name,number,dseq";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", this.getModelId());
        qfBuilder.add("template", "=", this.getTemplateId());
        qfBuilder.add("parttype", "=", this.getTemplateArea());
        DynamicObjectCollection tempParts = QueryServiceHelper.query("eb_templatepart", selectFields, qfBuilder.toArrays(), "dseq");
        for (DynamicObject tempPart : tempParts) {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(tempPart.getString("id"));
            treeNode.setText(String.format("%s", tempPart.getString("name")));
            treeNode.setData(tempPart);
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }

    public void putTemplatePartIdCacheByNumber(String partType, String partNumber) {
        // Finds the part of the given area and number; when none exists a business error names the
        // area, otherwise the first match by dseq becomes the focused node.
        String selectFields = "id";
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", this.getModelId());
        qfBuilder.add("template", "=", this.getTemplateId());
        qfBuilder.add("parttype", "=", partType);
        qfBuilder.add("number", "=", partNumber);
        DynamicObjectCollection tempParts = QueryServiceHelper.query("eb_templatepart", selectFields, qfBuilder.toArrays(), "dseq");
        String area = this.getAreaMutiLang(partType);
        if (CollectionUtils.isEmpty(tempParts)) {
            throw new KDBizException(ResManager.loadResFormat("该模板没有%1，请联系管理员。",
                    "BgTemplateF7Plugin_11", "epm-eb-formplugin", new Object[]{area}));

        }
        this.putRowColFocusNode(tempParts.get(0).getString("id"));
    }

    private String getAreaMutiLang(String partType) {
        // Localized area label for messages; the page area and any other value give an empty
        // string.
        String area = "";
        if (TemplateAreaEnum.ROW.getNumber().equals(partType)) {
            area = ResManager.loadKDString("行区",
                    "BgTemplateF7Plugin_5", "epm-eb-formplugin", new Object[0]);
        } else if (TemplateAreaEnum.COL.getNumber().equals(partType)) {
            area = ResManager.loadKDString("列区",
                    "BgTemplateF7Plugin_6", "epm-eb-formplugin", new Object[0]);
        }
        return area;
    }

    private void showTemplatePartEditForm(Long templatePartId) {
        // Opens the stored part in edit status as a modal form titled by area; its close callback
        // is handled in closedCallBack.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setPkId(templatePartId);
        showParameter.setFormId("eb_templatepart");
        showParameter.setStatus(OperationStatus.EDIT);
        String caption = "";
        String reportArea = this.getTemplateArea();
        if (reportArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            caption = ResManager.loadKDString("行区 - 编辑",
                    "BgTemplateF7Plugin_0", "epm-eb-formplugin", new Object[0]);
        } else if (reportArea.equals(TemplateAreaEnum.COL.getNumber())) {
            caption = ResManager.loadKDString("列区 - 编辑",
                    "BgTemplateF7Plugin_1", "epm-eb-formplugin", new Object[0]);
        }

        showParameter.setCaption(caption);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, CLOSE_CALLBACK_EDIT_TEMPLATEPART);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            // A change of area rebuilds the panel as a later open, so row and column focus their
            // first part rather than the caller's part.
            String propertyKey = e.getProperty().getName();
            if (TEMPLATE_AREA.equals(propertyKey)) {
                // 模板区域变化，需要重新加载页面
                String templateArea = this.getTemplateArea();
                this.loadPageByTemplateArea(templateArea, false);
            }
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BgTemplateF7Plugin#propertyChanged", ex);
        }

    }

    private String getTemplateArea() {
        return (String) this.getModel().getValue(TEMPLATE_AREA);
    }

    private void loadPageByTemplateArea(String templateArea, boolean firstOpen) {
        // Page area hides the tree container and removes the area panel's right border; row and
        // column show the tree with a grey right border. On the first open the caller's part is
        // focused while the first-open flag is set, and the flag is cleared afterwards so later
        // clicks compute their own default.
        Map<String, Object> borders = new HashMap<>();
        if (TemplateAreaEnum.PAGE.getNumber().equals(templateArea)) {
            borders.put("r", null);
            this.updateFlexTemplateRowColMetadata(FLEX_TEMPLATE_ROWCOL, null, false);
            this.updateFlexTemplateRowColMetadata(FLEX_TEMPLATE_AREA, borders, true);
            this.handleTemplateDimAndShowF7F8(templateArea, firstOpen);
        } else {
            String bStyle = "1px_solid_#d9d9d9";
            borders.put("r", bStyle);
            this.updateFlexTemplateRowColMetadata(FLEX_TEMPLATE_ROWCOL, null, true);
            this.updateFlexTemplateRowColMetadata(FLEX_TEMPLATE_AREA, borders, true);
            if (firstOpen) {
                String partNumber = this.getPartNumberByShowParam();
                this.putTemplatePartIdCacheByNumber(templateArea, partNumber);
                this.getPageCache().put(CACHE_FIRST_OPEN, FIRST_OPEN);
                this.initTemplatePartTree(FOCUS_SOMEONE_TEMPLATE_RC_TREE_NODE);
                this.getPageCache().put(CACHE_FIRST_OPEN, null);
            } else {
                this.initTemplatePartTree(FOCUS_FIRST_TEMPLATE_RC_TREE_NODE);
            }
        }
    }

    private void handleTemplateDimAndShowF7F8(String templateArea, boolean firstOpen) {
        // Does nothing for an area without dimensions. Otherwise it rebuilds the buttons, picks
        // and highlights the default dimension, and opens its picker.
        List<Map<String, String>> list = this.getTemplateAreaDims(templateArea);
        if (CollectionUtils.isNotEmpty(list)) {
            // 初始化模板面板
            this.loadTemplateDimPanel(list);
            String dimNum = this.getTemplateAreaDefaultChooseDim(templateArea, list, firstOpen);
            String sign = this.getTemplateAreaDimSignByNumber(list, dimNum);
            this.chooseTemplateDim(sign, dimNum);
            this.showF7F8(templateArea, dimNum);
        }
    }

    private void showF7F8(String reportArea, String dimNum) {
        // On the page area, Entity and hidden dimensions use the single-select picker and all
        // other dimensions use the range picker; row and column always use the range picker.
        if (TemplateAreaEnum.PAGE.getNumber().equals(reportArea)) {
            List<String> hideDimListCache = this.getHideDimListCache();
            if (dimNum.equals(SysDimensionEnum.Entity.getNumber()) || hideDimListCache.contains(dimNum)) {
                this.showF7(this.getInContainerF7Param("eb_memberf7_view"));
            } else {
                this.showF8(this.getInContainerF7Param("eb_memberf8"));
            }
        } else {
            this.showF8(this.getInContainerF7Param("eb_memberf8"));
        }
    }

    private String getTemplateAreaDimSignByNumber(List<Map<String, String>> list, String dimNum) {
        // Returns the sign of the first map whose number matches, or null when none does.
        for (Map<String, String> map : list) {
            if (dimNum.equals(map.get("number"))) {
                return map.get("sign");
            }
        }
        return null;
    }


    private String getTemplateAreaDefaultChooseDim(String reportArea, List<Map<String, String>> list,
                                                   boolean firstOpen) {
        // On the first open the caller's dimension wins. On the page area the preference is the
        // first viewpoint dimension without a member, then the first page dimension without
        // members, then the first listed dimension. Example: viewpoint Currency unset and page
        // Entity empty gives Currency.
        if (firstOpen) {
            return this.getDimNumberByShowParam();
        }
        ITemplateModel templateModel = this.getTemplateModel();
        IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
        String dim = list.get(0).get("number");
        Boolean metricInRow = templateModel.getAreaRangeEntry().isMetricInRow();
        if (reportArea.equals(TemplateAreaEnum.PAGE.getNumber())) {

            List<String> hideDims = (List) templateModel.getViewpointmembentry().stream()
                    .filter(e -> e.getMember() == null).map(e -> e.getDimension().getNumber()).collect(Collectors.toList());
            List<String> _pageDims = (List) templateModel.getPagemembentry().stream()
                    .filter(e -> CollectionUtils.isEmpty(e.getMembers())).map(e -> e.getDimension().getNumber()).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(hideDims)) {
                dim = hideDims.get(0);
            } else if (CollectionUtils.isNotEmpty(_pageDims)) {
                dim = _pageDims.get(0);
            }
        } else if (reportArea.equals(TemplateAreaEnum.ROW.getNumber())) {
            List<RowColPartition> rowColPartitions = partitionSetting.getRowPartition();
            dim = this.getReportRowColDefaultChooseDim(dim, rowColPartitions, metricInRow);
        } else if (reportArea.equals(TemplateAreaEnum.COL.getNumber())) {
            List<RowColPartition> rowColPartitions = partitionSetting.getColPartition();
            dim = this.getReportRowColDefaultChooseDim(dim, rowColPartitions, metricInRow);
        }
        return dim;
    }

    private String getReportRowColDefaultChooseDim(String dim, List<RowColPartition> rowPartition,
                                                   Boolean metricInRow) {

        // Later rules override earlier ones: start from the first listed dimension, then the
        // previous choice if this partition has it, then the first dimension entry with no
        // members, and finally Metric when metric lies on this axis and the partition has no
        // metric members. Example: row area with metric in rows, Entity filled, Account empty and
        // no metric members gives Metric.
        String rowColFocusNodeNumber = this.getRowColFocusNodeNumber();
        RowColPartition rowColPartition = this.getRowColPartitionByFocusNodeNumber(rowPartition, rowColFocusNodeNumber);
        if (rowColPartition == null) {
            return dim;
        }
        Set<String> rowDims = rowColPartition.getRowColDimensionEntries().stream()
                .map(e -> e.getDimension().getNumber()).collect(Collectors.toSet());
        String templateArea = this.getTemplateArea();
        if (templateArea.equals(TemplateAreaEnum.ROW.getNumber()) && metricInRow != null && metricInRow) {
            rowDims.add(SysDimensionEnum.Metric.getNumber());
        } else if (templateArea.equals(TemplateAreaEnum.COL.getNumber()) && metricInRow != null && !metricInRow) {
            rowDims.add(SysDimensionEnum.Metric.getNumber());
        }
        // 判断是否可以选择上次选择的
        String currTemplateDim = this.getCurrTemplateDim();
        if (StringUtils.isNotEmpty(currTemplateDim) && rowDims.contains(currTemplateDim)) {
            dim = currTemplateDim;
        }
        // 判断选择的维度是否为空
        List<String> _rowDims = (List) rowColPartition.getRowColDimensionEntries().stream()
                .filter(e -> CollectionUtils.isEmpty(e.getMembers())).map(e -> e.getDimension().getNumber())
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(_rowDims)) {
            dim = _rowDims.get(0);
        }
        boolean empty = CollectionUtils.isEmpty(rowColPartition.getMetricDimMmebers());
        if (empty && templateArea.equals(TemplateAreaEnum.ROW.getNumber()) && metricInRow != null && metricInRow) {
            dim = SysDimensionEnum.Metric.getNumber();
        } else if (empty && templateArea.equals(TemplateAreaEnum.COL.getNumber()) && metricInRow != null && !metricInRow) {
            dim = SysDimensionEnum.Metric.getNumber();
        }
        return dim;
    }


    private RowColPartition getRowColPartitionByFocusNodeNumber(List<RowColPartition> rowPartition, String rowColFocusNode) {
        // Indexes the partitions by part number, keeping the first on duplicates, and returns null
        // for an unknown number.
        Map<String, RowColPartition> rowConditionMap =
                rowPartition.stream().collect(Collectors.toMap(RowColPartition::getRowColNumber, v -> v, (v1, v2) -> v1));
        return rowConditionMap.get(rowColFocusNode);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        try {
            // Acts only when the part edit form returns data; the returned value is used as the
            // node id to refocus after the tree is rebuilt.
            String actionId = evt.getActionId();
            Object returnData = evt.getReturnData();
            if (CLOSE_CALLBACK_EDIT_TEMPLATEPART.equals(actionId) && returnData != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "BgTemplateF7Plugin_7", "epm-eb-formplugin", new Object[0]));
                this.putRowColFocusNode(returnData.toString());
                this.initTemplatePartTree(FOCUS_SOMEONE_TEMPLATE_RC_TREE_NODE);
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "BgTemplateF7Plugin#closedCallBack", e);
        }

    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        try {
            // The "close" flag is set only by returnData; any other way of closing runs the
            // rollback below.
            super.beforeClosed(e);
            String close = this.getPageCache().get("close");
            if ("true".equals(close)) {
                return;
            }
            // On cancel, the parent gets back the template model it originally passed in, not the
            // cached working copy. The edits made in this dialog are discarded, and so are the
            // parts added, deleted or moved.
            this.getView().returnDataToParent(this.getTemplateModelByShowParam());
            // Parts added in this session are deleted first, then the snapshot is used to recreate
            // deleted parts and put moved parts back in order.
            this.deleteMultiTemplatePart();
            this.restoreTemplatePart();
        } catch (Exception ex) {
            CommonServiceHelper.dealException(this, "BgTemplateF7Plugin#beforeClosed", ex);
        }
    }

    private void deleteMultiTemplatePart() {
        // Deletes every stored part of this model and template, of either area, whose number is
        // not in the load snapshot, which removes the parts added during the session; an empty
        // snapshot deletes nothing.
        String srcRowColNumberStr = this.getPageCache().get(CACHE_SRC_ROWCOLNUMBER);
        if (srcRowColNumberStr == null) {
            return;
        }
        Set<String> rowColNumSet = SerializationUtils.fromJsonString(srcRowColNumberStr, Set.class);
        if (CollectionUtils.isNotEmpty(rowColNumSet)) {
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            qFilter.and("template", "=", this.getTemplateId());
            qFilter.and("number", "not in", rowColNumSet);
            DeleteServiceHelper.delete("eb_templatepart", qFilter.toArray());
        }
    }

    /**
     * Runs only when the form closes without confirming. It stores again each part of the load
     * that was deleted during the session, and gives each moved one its place (dseq) back.
     */
    private void restoreTemplatePart() {
        String srcTemplatePartStr = this.getPageCache().get(CACHE_SRC_TEMPLATEPART);
        if (srcTemplatePartStr == null) {
            return;
        }
        QFilter qFilter = new QFilter("model", "=", this.getModelId()).and("template", "=", this.getTemplateId());
        // Stored parts are matched to the snapshot by number. A missing part is recreated with the
        // snapshot's fields and saved at once; a part whose dseq differs gets its old dseq back,
        // and those are updated together in one call.
        Map<String, DynamicObject> storedParts = new HashMap<>(16);
        for (DynamicObject part : BusinessDataServiceHelper.load("eb_templatepart", "id,number,dseq", qFilter.toArray())) {
            storedParts.put(part.getString("number"), part);
        }
        List<DynamicObject> movedParts = new ArrayList<>(16);
        for (DynamicObject srcPart : (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(srcTemplatePartStr)) {
            DynamicObject part = storedParts.get(srcPart.getString("number"));
            if (part == null) {
                part = BusinessDataServiceHelper.newDynamicObject("eb_templatepart");
                part.set("model", this.getModelId());
                part.set("template", this.getTemplateId());
                for (String field : new String[]{"number", "name", "dseq", "parttype", "status", "enable", "creator", "createtime"}) {
                    part.set(field, srcPart.get(field));
                }
                SaveServiceHelper.save(new DynamicObject[]{part});
            } else if (part.getInt("dseq") != srcPart.getInt("dseq")) {
                part.set("dseq", srcPart.getInt("dseq"));
                movedParts.add(part);
            }
        }
        SaveServiceHelper.update(movedParts.toArray(new DynamicObject[0]));
    }

    public ITemplateModel getTemplateModel() {
        // Prefers the working copy in the cache and falls back to the show parameter, throwing a
        // business error when both are empty. The string is cached again and parsed on every call,
        // so each caller gets its own object, and changes must be written back to persist.
        String templateModelStr = this.getPageCache().get("TemplateModel");
        if (StringUtils.isEmpty(templateModelStr)) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            templateModelStr = (String) formShowParameter.getCustomParam("TemplateModel");
            if (StringUtils.isEmpty(templateModelStr)) {
                throw new KDBizException(ResManager.loadKDString("没有报表模板对象，请联系管理员。",
                        "BgTemplateF7Plugin_8", "epm-eb-formplugin", new Object[0]));
            }
        }
        this.getPageCache().put("TemplateModel", templateModelStr);
        return TemplateModelJSONUtil.parseITemplateModel(templateModelStr);
    }


}
