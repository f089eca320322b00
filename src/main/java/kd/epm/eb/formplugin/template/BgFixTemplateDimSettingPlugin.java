/*
 * Backs a dialog that spreads the dimensions of a fixed budget template over three panels
 * (viewpoint, page, and row/column), lets the user drag them between panels, and lets the user
 * pick members for viewpoint and page dimensions. The working state is a JSON list of
 * per-dimension maps kept in the page cache under "allPoint", with the keys id, name, number,
 * shortnumber, entity, seq, sign and panel. The sign is the runtime field key, and its last
 * character shows the panel: "s" for viewpoint, "t" for row/column, and none for page. The members
 * chosen for each field are cached as JSON under that field's sign. On open, the list is built
 * either from an existing template or from the dataset's dimensions with default placements. Each
 * panel is then sent to the client as control metadata, and matching text fields are added to a
 * cloned entity type. Confirm writes the list back into the template model, stores the model in
 * the parent's page cache, and returns a JSON map to the parent.
 */
package kd.epm.eb.formplugin.template;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.BcmBasePluginUtil;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.template.TemplateFormulaUtil;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.FormulaTypeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.pojo.fixtemplate.BGFixTemplateDimMoveInfoPojo;
import kd.epm.eb.common.sonmodel.BgmdMainSubControlHelper;
import kd.epm.eb.common.utils.DataEntityUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.template.helper.BGFixTemplateDimMoveHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.model.serviceHelper.QueryDimensionServiceHelper;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 固定表模板维度交换与设置
 * 
 */
public class BgFixTemplateDimSettingPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{

    /**
     * 视点维面板
     */
    protected static final String VIEWPANEL = "panel1";
    /**
     * Key of the page-dimension panel. It is stored as the "panel" value of every page entry and
     * is also accepted as a drop target name.
     */
    private static final String PAGEPANEL="panel2";
    /**
     * Key of the row/column panel. Entries whose "panel" equals it carry signs ending in RANKSIGN
     * and are shown as disabled text with the dimension name.
     */
    private static final String RANKPANEL="panel3";
    /**
     * 所有维度
     */
    protected static final String ALL = "allPoint";
    /**
     * Key in the parent view's page cache. The value "1" makes isEditState report edit mode, and
     * fillBack2TemplateModel writes "1" after a successful confirm.
     */
    private static final String ISEDIT="edit";
    /**
     * Suffix of viewpoint signs. onGetControl routes keys ending in it to the shared var plugin,
     * and handelSign re-adds it when a dimension lands in the viewpoint panel.
     */
    private static final String VIEWSIGN="s";
    /**
     * Suffix of row/column signs. setRankValue, setTextValue and handelSign test for or append it.
     */
    private static final String RANKSIGN="t";
    /**
     * Suffix stripped from field keys by bindCtrlMapping and handelSign. The page signs built in
     * this class end in the sequence digits and carry no suffix.
     */
    private static final String PAGEPOR="p";
    /**
     * Numbers of the dimensions in allDims, rebuilt each time getAllDims reloads the list. Load
     * methods use it to skip template entries whose dimension is no longer in the dataset.
     */
    private Set<String> dimNumbers = new HashSet<>(16);
    /**
     * Dataset dimensions, held for this plugin instance and mirrored as serialized bytes under
     * "allDims" in the page cache so later requests can restore them.
     */
    private List<IDimension> allDims;
    /**
     * Dimension numbers left out of the dialog. initEbHideDims fills this set before any entry
     * list is built, and loadAllDim and checkAndLoadNewDims skip its members.
     */
    private Set<String> eb_hideDim = new HashSet<>(16);

    /**
     * Key in both the page cache and the custom parameters whose value is the serialized template
     * base info (a BgTemplate) attached by getTemplateModel.
     */
    private static final String BGTEMPLATE_INFO="bgtemplate_info";
    /**
     * TemplateModel
     */
    private static final String TEMPLATE_MODEL="TemplateModel";

    /**
     * 用户自定义维度
     */
    private static final String USERDEFINE_MEMBERTREE_MODEL = "epm_userdefinedmembertree";

    /**
     * Built lazily by getTemplateModel and then reused for the life of this instance.
     * checkAndLoadNewDims reads the field directly, so getTemplateModel must already have run.
     */
    protected ITemplateModel templateModel;

    /**
     * Runtime entity metadata of this form, read once in bindCtrlMapping and passed to every text
     * field added afterwards.
     */
    private EntityMetadata entityMeta = null;

    /**
     * Re-adds the runtime text fields listed under "viewFields", "pageFields" and "rankFields" on
     * each request, so values set on them earlier can be read again. On the first request those
     * lists are still empty and nothing is added.
     */
    @Override
    public void initialize() {
        super.initialize();
        bindCtrlMapping();
    }
    
    /**
     * Only the toolbar and fixed buttons are registered here. Page dimension fields get their
     * click listener individually in onGetControl because they are created at runtime.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addClickListeners("btn_confirm", "btn_cancel","setfilterdim","exclusiveset");
    }
    
    /**
     * Builds the dialog in one of two ways. An edit-state template with any viewpoint, page or
     * row/column entries is rebuilt from its entries. Otherwise the dataset dimensions are placed
     * by default rules. In both branches the panels must be rendered first, because rendering
     * records the "*Fields" lists. bindCtrlMapping then adds the fields, and only after that can
     * values such as defaults and rank names be written.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // An exclusive dimension passed by the parent is cached so openExclusiveDimPage can
        // preselect it and handlePageDataAndClose can return it unchanged if the user does not
        // touch it.
        String exclusiveDim = (String) this.getView().getFormShowParameter().getCustomParam("exclusiveDim");
        if(StringUtils.isNotEmpty(exclusiveDim)){
            this.getPageCache().put("cache_exclusiveset_dim", exclusiveDim);
        }

        // Must run before any entry list is built, because loadAllDim and checkAndLoadNewDims both
        // filter against eb_hideDim.
        initEbHideDims();

        ITemplateModel template = getTemplateModel();
        // 编辑
        if (isEditState() && (template.getViewpointmembentry().size() > 0 || template.getPagemembentry().size() > 0 || template.getRowcolDims().size() > 0)) {
            // Entries are appended to "allPoint" in the order viewpoint, page, row/column.
            // checkAndLoadNewDims then puts dimensions that the template does not mention at the
            // head of the list as viewpoint entries.
            loadViewPointEntryNew(template);
            loadPagePointEntry(template);
            loadAreaPointEntry(template);

            checkAndLoadNewDims();
            bindCtrlMapping();
            setTextValue();
            initData();
            setDraggable();

            // Copies the template's value-filter dimensions into the page cache so
            // openSetFilterDimPage can show them as already set.
            TemplateHelper.loadFilterDimsCache(template, this.getPageCache());
        } else {
            // New template: loadAllDim writes a fresh "allPoint" list, and each panel is rendered
            // from it before fields are bound and defaults are written.
            loadAllDim();
            initPageViewPanel("view");
            initPageViewPanel("page");
            initPageViewPanel("rank");
            bindCtrlMapping();
            setDefaultValue();
            setRankValue();
            setDraggable();
        }

        // Publishes this dialog's page id in the parent's page cache. handlePageDataAndClose
        // removes it again before closing.
        IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
        pageCache.put("pageid", this.getView().getPageId());
    }

    /**
     * Shows each row/column dimension's name in its text field and disables the field, since no
     * members are chosen for those dimensions here. This is used on the new-template path and
     * after every drop.
     */
    private void setRankValue() { // 设置行列维状态及值
        List<Map<String, String>> list = getPointEntry();
        for (Map<String, String> map : list) {
            if (map.get("sign").endsWith(RANKSIGN)) {
                this.getModel().setValue(map.get("sign"), map.get("name"));
                this.getView().setEnable(false, map.get("sign"));
            }
        }
    }

    /**
     * Finds dataset dimensions that are neither in the cached entry list nor hidden, and adds them
     * as viewpoint dimensions. They are added both to the page list and to the template's
     * viewpoint entries, each with a default member, so a template saved before the model gained a
     * dimension still opens with every dimension placed.
     */
    private void checkAndLoadNewDims() {
        List<Map<String, String>> listBeforeCheck = getPointEntry();
        List<Map<String, String>> listNewDims = new ArrayList<>();
        // 编辑场景下，模型中新增的维度放入视点维
        if (this.getAllDims() == null || listBeforeCheck == null) {
            return;
        }
        Set<String> dimsBefore = new HashSet<>(16);
        // 获取之前的维度
        listBeforeCheck.forEach(map -> dimsBefore.add(map.get("number")));
        this.getAllDims().forEach(dim -> {
            if (!dimsBefore.contains(dim.getNumber()) && !eb_hideDim.contains(dim.getNumber())) {
                Map<String, String> map = new HashMap<>();
                map.put("id", dim.getId() + "");
                map.put("name", dim.getName());
                map.put("number", dim.getNumber());
                map.put("shortnumber", dim.getShortNumber());
                map.put("entity", dim.getMemberModel());
                map.put("seq", dim.getDSeq() + "");
                // The sign is built from the member model and the dimension's DSeq, plus VIEWSIGN.
                // For example, member model M with DSeq 7 gives "M7s".
                map.put("sign", dim.getMemberModel() + dim.getDSeq() + VIEWSIGN);
                map.put("panel", VIEWPANEL);
                listNewDims.add(map);
            }
        });

        if (!listNewDims.isEmpty()) {
            // 模板维度移动时，需要保存新维度到模板实体内
            listNewDims.forEach(newDim -> {
                IViewPointDimensionEntry viewPointDimensionEntry = new DefaultViewPointDimensionEntry();
                IDimension dimension = new DefaultDimension();
                dimension.setNumber(newDim.get("number"));
                IDimensionMember dimensionMember = new DefaultDimMember();

                // The default member number is the dimension number itself when
                // BgmdMainSubControlHelper reports the dimension as collected for this template.
                // Otherwise it is the short number followed by "None", so short number X gives
                // "XNone".
                if(BgmdMainSubControlHelper.getInstance().checkTemplateNewDimIsCollect(getModelId(),templateModel.getTemplateBaseInfo().getId())){
                    dimensionMember.setNumber(newDim.get("number"));
                }else{
                    dimensionMember.setNumber(newDim.get("shortnumber") + "None");
                }
                viewPointDimensionEntry.setDimension(dimension);
                viewPointDimensionEntry.setMember(dimensionMember);

                // Adding the entry to the template itself means the dimension keeps a member even
                // if the user never opens its selector before confirming.
                getTemplateModel().getViewpointmembentry().add(viewPointDimensionEntry);
            });
            // New dimensions are placed before the existing entries, so they appear first in the
            // viewpoint panel. Only that panel is re-rendered, because the page and row/column
            // panels are unchanged.
            listNewDims.addAll(listBeforeCheck);
            this.getPageCache().put(ALL, SerializationUtils.toJsonString(listNewDims));
            initPageViewPanel("view");
        }
    }

    /**
     * Delegates setting the viewpoint field values to the shared var plugin, passing the variable
     * lookup map built in initData.
     */
    private void initDataViewpointNew(Map<String, Map<String, String>> varNumberNameMap) {
        BgFixTemplateDimSettingVarPlugin.getInstance().initDataViewpintVar(varNumberNameMap,this,this.getModel());
    }

    /**
     * 编辑态赋值
     */
    private void initData() {

        // Builds a map from variable codes to their ids and names. Page members that are variables
        // are then shown by variable name instead of by a member looked up in the model.
        Map<String, Map<String, String>> varNumberNameMap = null;
        // 变量编码与名称、id的对照
        varNumberNameMap = TemplateVarCommonUtil.getVarIDNumberMap("isNeedVar",getTemplateModel().getModelId());

        // 初始化当前视图模型的默认的属性和值
        initDataViewpointNew(varNumberNameMap);

        // 初始化页面维模型的默认的属性和值
        if (getTemplateModel().getPagemembentry() != null) {

            int size = getTemplateModel().getPagemembentry().size();
            for (int i = 0; i < size;i++) {
                String dimNumber = getTemplateModel().getPagemembentry().get(i).getDimension().getNumber();
                IDimension dimension = getDimByNumber(dimNumber);
                // Page entries whose dimension is not in the current dataset are skipped, so they
                // get neither a field value nor cached members.
                if (dimension != null && getDimNumbers().contains(dimNumber)) {
                    // 维度对应成员集合
                    List<IDimensionMember> members = getTemplateModel().getPagemembentry().get(i).getMembers();
                    // 将模板维度对应的 成员信息添加到pagecache-》List<Map>
                    List<Map<String, String>> list = new ArrayList<>(members.size());
                    // 循环给对应的成员进行添加赋值
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < members.size(); j++) {

                        // The lookup may return null, for example for a variable code. In that
                        // case the id and name passed to getVarNameID are null, and the variable
                        // map has to supply them.
                        DynamicObject member =  QueryDimensionServiceHelper.getMemberMsgByNumber(getTemplateModel().getModelId(), members.get(j).getNumber(), dimension.getMemberModel(),dimension.getId());
                        Map<String, String> map = new HashMap<>(16);
                        // id
                        String id = (member == null) ? null : member.getString("id");
                        String number = members.get(j).getNumber() + "";
                        String name = (member == null) ? null : member.getString("name");
                        // 范围
                        map.put("scope", members.get(j).getScope() + "");
                        // 编码
                        map.put("number", number);
                        // TemplateVarUtil resolves the id when its first argument is false and the
                        // display name when it is true, using the same dimension, number and
                        // fallback value from the lookup.
                        map.put("id", TemplateVarUtil.getVarNameID(false,dimNumber, number, id,varNumberNameMap));
                        map.put("name", TemplateVarUtil.getVarNameID(true,dimNumber,number,name,varNumberNameMap));
                        list.add(map);
                        buildMultiSelectF7ReturnValue(sb, map.get("name"), members.get(j).getScope());
                    }
                    // 最终展示的数
                    String entity = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
                    String seq = dimension.getDSeq() + "";
                    entity += seq;

                    // 有成员时才回显
                    if (StringUtils.isNotEmpty(sb.toString())) {
                        this.getModel().setValue(entity, getMultiSelectF7ReturnValue(sb));
                    }
                    // The member list is cached under the field key even when it is empty.
                    // fillBack2TemplateModel reads this list and rejects an empty one for any page
                    // dimension other than Entity.
                    this.getPageCache().put(entity, SerializationUtils.toJsonString(list));
                }
            }
        }
    }

    /**
     * 多选成员获取返回值
     * @param sb StringBuilder
     * @return 最终传值
     */
    private String getMultiSelectF7ReturnValue(StringBuilder sb) {

        // A null or empty builder yields a single space. Otherwise the trailing comma is removed,
        // so "A,B," becomes "A,B". If the first comma is at index 0, as with ",", the result is an
        // empty string.
        if (sb == null || sb.length() == 0) {
            return " ";
        }

        return sb.indexOf(",") > 0 ? sb.substring(0, sb.length() -1) : "";

    }

    /**
     * 构建单维度多选F7，返回的文本显示，自定义Scope逻辑
     * @param sb      StringBuilder
     * @param name    成员名称
     * @param val     成员Scope
     */
    private void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        // Scope 0, or a scope that RangeEnum maps to ONLY, shows the bare name. Any other scope
        // appends the localized connector and the range's name before the comma. Each call adds
        // exactly one comma, which getMultiSelectF7ReturnValue later trims.
        if (val != 0 && RangeEnum.getRangeByVal(val) != RangeEnum.ONLY) {
            sb.append(name).append(ResManager.loadKDString("的", "BgFixTemplateDimSettingPlugin_0", "epm-eb-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(val).getName()).append(',');
        } else {
            sb.append(name).append(',');
        }
    }
    
    /**
     * Delegates loading of the template's viewpoint entries into the dialog to the shared var
     * plugin, which receives this plugin as context.
     */
    private void loadViewPointEntryNew(ITemplateModel template) {
        BgFixTemplateDimSettingVarPlugin.getInstance().loadViewPointEntryVar(template,this);
    }

    /**
     * Turns the template's page entries into cached maps with signs built from the member tree
     * model and sequence, without a suffix. These maps are appended to "allPoint". The page panel
     * is then rendered, and its dimension keys are recorded under "pageFields" for
     * bindCtrlMapping. The panel is pushed even when there are no page entries.
     */
    private void loadPagePointEntry(ITemplateModel template) {
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey("pagepanel");
        List<Map<String, String>> list = new ArrayList<>();
        if(template.getPagemembentry().size() > 0){
            int size = template.getPagemembentry().size();
            for(int i = 0; i < size; i++) {
                IPageDimensionEntry pe = template.getPagemembentry().get(i);
                String dimNumber = pe.getDimension().getNumber();
                IDimension dimension = getDimByNumber(dimNumber);
                if(dimension != null && getDimNumbers().contains(dimNumber)){
                    Map<String, String> map = new HashMap<>();
                    String memberTreeModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
                    map.put("id", dimension.getId() + "");
                    map.put("name", dimension.getName());
                    map.put("number", dimNumber);
                    map.put("shortnumber", dimension.getShortNumber());
                    map.put("entity", memberTreeModel);
                    String seq = dimension.getDSeq() + "";
                    map.put("seq", seq);
                    map.put("sign", memberTreeModel + seq);
                    map.put("panel", PAGEPANEL);
                    list.add(map);
                }
            }
        }
        List<Map<String, String>> allp = getPointEntry();
        allp.addAll(list);
        this.getPageCache().put(ALL, SerializationUtils.toJsonString(allp));
        
        addF7Items(pageviewpanel, list, false, false);
        updateControlMetadata("pagepanel", pageviewpanel.createControl());
        StringBuilder sb=new StringBuilder();
        // Only keys that pass checkControlKey are recorded. They are joined with ";", for example
        // "k1;k2", and the trailing separator is removed so bindCtrlMapping can split the string
        // cleanly.
        for(ControlAp<?> ap:pageviewpanel.getItems()){
        	if(checkControlKey(ap.getKey())){
        		sb.append(ap.getKey()).append(";");
        	}
        }
        if(sb.length()>0){
        	sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put("pageFields",sb.toString());
    }

    /**
     * Same flow as loadPagePointEntry, but for the template's row/column dimension numbers, with
     * RANKSIGN appended to each sign. "allPoint" is rewritten in every case. The rank panel and
     * "rankFields" are updated only when at least one dimension remains.
     */
    private void loadAreaPointEntry(ITemplateModel template) {
        FlexPanelAp rankpanel = new FlexPanelAp();
        rankpanel.setKey("rankpanel");
        List<Map<String, String>> ranklist = new ArrayList<>();
        if(template.getRowcolDims() != null) {
            for(String dimNumber : template.getRowcolDims()) {
                IDimension dimension = getDimByNumber(dimNumber);
                if(dimension != null && getDimNumbers().contains(dimNumber)){
                    Map<String, String> map = new HashMap<>();
                    String memberTreeModel = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
                    map.put("id", dimension.getId() + "");
                    map.put("name", dimension.getName());
                    map.put("number", dimension.getNumber());
                    map.put("shortnumber", dimension.getShortNumber());
                    map.put("entity", memberTreeModel);
                    String seq = dimension.getDSeq() + "";
                    map.put("seq", seq);
                    map.put("sign", memberTreeModel + seq + RANKSIGN);
                    map.put("panel", RANKPANEL);
                    ranklist.add(map);
                }

            }
        }
        List<Map<String, String>> allp = getPointEntry();
        allp.addAll(ranklist);
        this.getPageCache().put(ALL, SerializationUtils.toJsonString(allp));

        // Rank items are added as locked single fields, so they appear as fixed-width text showing
        // the dimension name.
        if(ranklist.size() > 0){
            addF7Items(rankpanel, ranklist, true, true);
            updateControlMetadata("rankpanel", rankpanel.createControl());
            StringBuilder sb=new StringBuilder();
            for(ControlAp<?> ap:rankpanel.getItems()){
            	if(checkControlKey(ap.getKey())){
            		sb.append(ap.getKey()).append(";");
            	}
            }
            if(sb.length()>0){
            	sb.deleteCharAt(sb.length() - 1);
            }
            this.getPageCache().put("rankFields",sb.toString());
        }
    }

    /**
     * 加载所有维度
     */
    private void loadAllDim() {
        // Builds the default placement for a new template from the dataset's dimension list and
        // caches it under "allPoint", replacing any earlier list.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());
        // Entity, DataType and Version start in the page panel, and Account and BudgetPeriod start
        // in the row/column panel. Every other visible dimension starts as a viewpoint dimension.
        Set<String> defaultPageDims = new HashSet<>(16);
        defaultPageDims.add(SysDimensionEnum.Entity.getNumber());
        defaultPageDims.add(SysDimensionEnum.DataType.getNumber());
        defaultPageDims.add(SysDimensionEnum.Version.getNumber());
        Set<String> defaultRankDims = new HashSet<>(16);
        defaultRankDims.add(SysDimensionEnum.Account.getNumber());
        defaultRankDims.add(SysDimensionEnum.BudgetPeriod.getNumber());
        List<Map<String, String>> list = new ArrayList<>(dims.size());
        for (Dimension d : dims) {
            // Hidden dimensions get no entry at all, so they never become fields.
            // fillBack2TemplateModel later turns them into hidden-dimension entries.
            if(eb_hideDim.contains(d.getNumber())){
                continue;
            }
            Map<String, String> map = new HashMap<>();
            // id
            map.put("id", String.valueOf(d.getId()));
            // 名称
            map.put("name", d.getName());
            // 编码
            map.put("number", d.getNumber());
            // 维度短编码
            map.put("shortnumber", d.getShortNumber());
            // 维度模型
            map.put("entity", d.getMemberModel());
            // 维度序列
            map.put("seq", String.valueOf(d.getSeq()));

            // For member model M and sequence 3, a page entry gets sign "M3", a rank entry "M3t"
            // and a viewpoint entry "M3s".
            if (defaultPageDims.contains(d.getNumber())) {
                map.put("sign", d.getMemberModel() + d.getSeq());
                map.put("panel", PAGEPANEL);
            }
            else if (defaultRankDims.contains(d.getNumber())) {
                map.put("sign", d.getMemberModel() + d.getSeq() + RANKSIGN);
                map.put("panel", RANKPANEL);
            }
            else {
                map.put("sign", d.getMemberModel() + d.getSeq() + VIEWSIGN);
                map.put("panel", VIEWPANEL);
            }
            list.add(map);
        }
        this.getPageCache().put(ALL, SerializationUtils.toJsonString(list));
    }

    /**
     * 给维度对应的属性设置默认值
     */
    private void setDefaultValue() {
        // Writes a default member into each viewpoint field using getChangedNumber with scope
        // "10". Each page field other than Entity gets the member whose number equals the
        // dimension number, with scope "40". Row/column entries are left alone, and Entity gets no
        // default; fill-back does not require members for Entity.
        List<Map<String, String>> list = getPointEntry();
        for (Map<String, String> map : list) {
            if (VIEWPANEL.equals(map.get("panel"))) {
                setViewpointValueNew(map);
            }
            else if (PAGEPANEL.equals(map.get("panel"))) {
                if (!"Entity".equals(map.get("number"))) {
                    this.initDefaultValue(map.get("sign"), map.get("entity"), map.get("number"), "40", IDUtils.toLong(map.get("id")));
                }
            }
        }
    }

    /**
     * Viewpoint defaults use getChangedNumber rather than the dimension number, because the
     * default member code depends on the member model.
     */
    private void setViewpointValueNew(Map<String,String> map) {
        initDefaultValue(map.get("sign"), map.get("entity"), getChangedNumber(map), "10", IDUtils.toLong(map.get("id")));
    }

    /**
     * 返回视点维默认成员编码（不一定是维度自身编码）
     * @param map map
     * @return 返回转化后的维度成员编码
     */
    private String getChangedNumber(Map<String, String> map) {

        // Picks the default viewpoint member code from the dimension's member model. The five
        // listed models map to fixed codes. Any other model, which includes user-defined
        // dimensions, uses the short number plus "None", so short number C3 gives "C3None".
        String memberModel = map.get("entity");
        String number = null;
        switch (memberModel){
            case "epm_audittrialmembertree" : number = "EntityInput"; break;
            case "epm_changetypemembertree" : number = "CurrentPeriod"; break;
            case "epm_icmembertree" : number = "ICNone"; break;
            case "epm_metricmembertree" : number = "Money"; break;
            case "epm_currencymembertree" : number = "CNY"; break;
            // 自定义维度
            default:
                number = map.get("shortnumber") + "None";
                break;
        }
        return number;
    }

    /**
     * Same effect as setRankValue, but only for row/column keys that pass checkControlKey. It is
     * used on the edit path after bindCtrlMapping has added the fields.
     */
    private void setTextValue() {
        List<Map<String, String>> list = getPointEntry();
        for (Map<String, String> map : list) {
            if (map.get("sign").endsWith(RANKSIGN) && checkControlKey( map.get("sign"))) {
                this.getModel().setValue(map.get("sign"), map.get("name"));
                this.getView().setEnable(false, map.get("sign"));
            }
        }
    }

    /**
     * Makes the three panels drop targets and every dimension field both draggable and droppable.
     * This lets a field be dropped on a panel, which appends it, or on another field, which takes
     * that field's position.
     */
    private void setDraggable() {
        this.getControl(VIEWPANEL).setDroppable(true);
        this.getControl(PAGEPANEL).setDroppable(true);
        this.getControl(RANKPANEL).setDroppable(true);
        // Reads "allPoint" directly without the loadAllDim fallback of getPointEntry. Callers run
        // this only after the list has been cached.
        List<Map<String, String>> ap = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(ALL), List.class);
        for (Map<String, String> map : ap) {
            this.getControl(map.get("sign")).setDraggable(true);
            this.getControl(map.get("sign")).setDroppable(true);
        }
    }

    /**
     * Opens a member selector for a clicked dimension field, or opens one of the two setting
     * dialogs for the "setfilterdim" and "exclusiveset" buttons.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if(key == null){
            return;
        }
        // The clicked key is a sign, and its dimension number is found by a linear scan of
        // "allPoint". If no entry matches, the number stays "".
        if (checkControlKey(key)) {
            String number = "";
            List<Map<String, String>> list = getPointEntry();
            for (Map<String, String> map : list) {
                if (key.equals(map.get("sign"))) {
                    number = map.get("number");
                    break;
                }
            }
            // 维度添加视图
			Long modelId = this.getModelId();
			Long dataSetId = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();

			// The view id comes from a view already chosen for this field, then from the
			// template's dimension views, then from the dataset's default (see getDimViewId).
			long viewId = getDimViewId(key, number, dataSetId);
			List<QFilter> qFilters = new ArrayList<>(16);
			qFilters.add(new QFilter("model", "=", modelId));
			// 科目 根据数据集过滤
			if (key.contains("epm_accountmembertree")) {
				Long dataSet = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
				if (dataSet != null && dataSet.longValue() != 0) {
					qFilters.add(new QFilter("dataset", "=", dataSet).or(new QFilter("dataset", "=", 0)));
				}
			}
			// The callback action id is the field key itself, so closedCallBack writes the
			// selection back to the same field and its cache entry.
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			// 查看成员是否要变量F7
			if (TemplateVarCommonUtil.checkIsVar("isNeedVar", "") && key.endsWith(VIEWSIGN)) {
				// 维度当前绑定的条件成员
				Set<Long> selectIds = Sets.newLinkedHashSet();
				String _oldValueStr = this.getPageCache().get(key);
				if (StringUtils.isNotEmpty(_oldValueStr)) {
					// A cached value that cannot be parsed leaves the preselection empty instead
					// of stopping the dialog from opening.
					try {
						List<Map<String, String>> _list = (List<Map<String, String>>) SerializationUtils.fromJsonString(_oldValueStr, List.class);
						if (_list != null && !_list.isEmpty()) {
							for (Map<String, String> _entry : _list) {
								selectIds.add(IDUtils.toLong(_entry.get("id")));
							}
						}
					} catch (Exception exe) {

					}
				}
				BgFixTemplateDimSettingVarPlugin.getInstance().openSingleViewpointF7(modelId, number, selectIds, this,
						closeCallBack, viewId);
				return;
			}
			// All other dimension fields open the range F7, with dimension views, query
			// decomposition and variable members enabled, the account filter above, and the
			// template's business model.
			RangeF7Param param = new RangeF7Param();
			param.setBizModelId(this.getTemplateModel().getTemplateBaseInfo().getBizModel());
			param.setDatasetId(dataSetId);
			param.setCloseCallBack(closeCallBack);
			param.setqFilters(qFilters);
			param.setSign(key);
			param.setEnableView(true);
			param.setQueryDecompose(true);
			param.setIsNeedVar("isNeedVar");
			CustomF7utils.openCustomF7Range(modelId, number, viewId, getView(), param);
			return;
        }else if("setfilterdim".equals(key)){
            openSetFilterDimPage();
        }else if("exclusiveset".equals(key)){
            openExclusiveDimPage();
        }
    }

    /**
     * Offers the page-panel dimensions that are Account or user-defined as candidates for the
     * exclusive dimension. An error is shown and nothing opens when there are no entries or no
     * such candidates.
     */
    private void openExclusiveDimPage() {
        List<Map<String, String>> all = getPointEntry();
        if(CollectionUtils.isEmpty(all)){
            String errStr = ResManager.loadKDString("未设置维度","BgFixTemplateDimSettingPlugin_10","epm-eb-formplugin", new Object[0]);
            getView().showErrorNotification(errStr);
            return;
        }

        List<Map<String, String>> rangeDims = all.stream().filter(map -> PAGEPANEL.equalsIgnoreCase(map.get("panel")) && (SysDimensionEnum.Account.getNumber().equalsIgnoreCase(map.get("number")) || (BcmBasePluginUtil.isUserDefineDimension(map.get("entity"))))).collect(Collectors.toList());
        if(rangeDims.size() == 0){
            String errStr = ResManager.loadKDString("页面维没有科目或自定义维度。","BgFixTemplateDimSettingPlugin_14","epm-eb-formplugin", new Object[0]);
            getView().showErrorNotification(errStr);

            return;
        }

        // 页面维的维度
        String dimMaps = SerializationUtils.toJsonString(rangeDims);

        List<String> filterDims = new ArrayList<>(16);
        // The current exclusive dimension, if one is cached, is passed as a one-element JSON list.
        // Otherwise the filter parameter is an empty string.
        String exclusiveSetDimsByCache = TemplateHelper.getExclusiveSetDimsByCache(this.getPageCache());
        String filterDimsCache = "";

        if(StringUtils.isNotEmpty(exclusiveSetDimsByCache)){
            filterDims.add(exclusiveSetDimsByCache);
            filterDimsCache = SerializationUtils.toJsonString(filterDims);
        }

        FormShowParameter showParam = TemplateHelper.getSetFilterDimFormShowParameter(dimMaps, filterDimsCache);
        // Reuses the filter-dimension show parameter but opens a different form. Its result comes
        // back under "callback_exclusiveset".
        showParam.setFormId("eb_exclusiveset");
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_exclusiveset");
        showParam.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParam);
    }

    /**
     * Offers the row/column dimensions for value filtering. Filters already set are passed as a
     * JSON list, or as an empty string when there are none, and the result comes back under
     * "callback_setfilterdim".
     */
    private void openSetFilterDimPage() {
        List<Map<String, String>> all = getPointEntry();
        if(CollectionUtils.isEmpty(all)){
            String errStr = ResManager.loadKDString("未设置维度","BgFixTemplateDimSettingPlugin_10","epm-eb-formplugin", new Object[0]);
            getView().showErrorNotification(errStr);

            return;
        }

        List<Map<String, String>> rangeDims = all.stream().filter(map -> RANKPANEL.equalsIgnoreCase(map.get("panel"))).collect(Collectors.toList());
        if(rangeDims.size() == 0){
            String errStr = ResManager.loadKDString("行维和列维的维度为空。","BgFixTemplateDimSettingPlugin_9","epm-eb-formplugin", new Object[0]);
            getView().showErrorNotification(errStr);

            return;
        }

        // 按值筛选的维度
        String dimMaps = SerializationUtils.toJsonString(rangeDims);

        // 已设置的按值筛选维度
        List<String> filterDims = TemplateHelper.getFilterDimsByCache(this.getPageCache());
        String filterDimsCache = "";
        
        if(filterDims.size() > 0){
        	filterDimsCache = SerializationUtils.toJsonString(filterDims);
        }

        FormShowParameter showParam = TemplateHelper.getSetFilterDimFormShowParameter(dimMaps, filterDimsCache);
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_setfilterdim");
        showParam.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParam);
    }

    /**
     * Delegates creation of viewpoint field controls to the shared var plugin.
     */
    private void getControlViewpointNew(OnGetControlArgs e, Long modelID) {
       BgFixTemplateDimSettingVarPlugin.getInstance().getControlViewpointVar(e, modelID,this,this.getModel());
    }
    
    /**
     * Dimension fields are added at runtime, so their controls are supplied here when the
     * framework asks for a key. Keys ending in "_id" are not handled. Viewpoint keys go to the var
     * plugin. Keys ending in "t" get a plain draggable text edit. Any other dimension key, which
     * in practice is a page field, also gets a click listener that opens the member selector.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();

        // The model id comes from the custom parameters. For page fields it is also cached as text
        // under "KEY_MODEL_ID".
        Long modelID = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");

        if(checkControlKey(ctrlKey) && !ctrlKey.endsWith("_id")){
           if(ctrlKey.endsWith(VIEWSIGN)){
               getControlViewpointNew(e, modelID);
           }else if(ctrlKey.endsWith("t")){
                TextEdit edit = new TextEdit();
                edit.setKey(ctrlKey);
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                edit.setDraggable(true);
                edit.setDroppable(true);
                e.setControl(edit);
            }
            else {
                TextEdit edit = new TextEdit();
                edit.setKey(ctrlKey);
                edit.setModel(this.getModel());
                edit.setView(this.getView());
                edit.setDraggable(true);
                edit.setDroppable(true);
                edit.addClickListener(this);
                e.setControl(edit);
                this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelID));
            }
        }
    }

    /**
     * Handles the three kinds of callback: member selection for a dimension field, value-filter
     * settings, and the exclusive-dimension choice.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (checkControlKey(actionId)) {
			// The var plugin gets the first chance at a dimension callback. A true result means it
			// has already updated the field, so nothing more is done here.
			if (BgFixTemplateDimSettingVarPlugin.getInstance().getViewpointClosedCallBack(actionId,
					closedCallBackEvent, this, this.getModel())) {
				return;
			}
            // Each returned row becomes a map of memberid, scope, number, name, pid and viewid. A
            // null return, for example from a cancelled selector, leaves the field and its cache
            // untouched.
            DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if (rows != null) {
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(rows.size());
                Object[] ids = new Object[rows.size()];
                for (int i = 0; i < rows.size(); i++) {
                    ids[i] = rows.get(i).getLong("memberid");
                    Map<String, String> map = new HashMap<>(16);
                    //id
                    map.put("id", rows.get(i).getString("memberid"));
                    // 范围
                    map.put("scope", rows.get(i).getString("scope"));
                    // 编码
                    map.put("number", rows.get(i).getString("number"));
                    // 名称
                    map.put("name", rows.get(i).getString("name"));
                    // 父结点
                    map.put("pid", rows.get(i).getString("pid"));
                    // 对应的视图id
                    map.put("viewid", rows.get(i).getString("viewid"));
                    // A non-null view id is cached under the field key plus "viewId". When several
                    // rows carry one, the last row wins. getDimViewId and fillBack2TemplateModel
                    // read this value.
                    if(IDUtils.isNotNull(IDUtils.toLong(rows.get(i).getString("viewid")))) {
                        this.getPageCache().put(actionId + "viewId", rows.get(i).getString("viewid"));
                    }

                    buildMultiSelectF7ReturnValue(sb, rows.get(i).getString("name"), rows.get(i).getInt("scope"));
                    list.add(map);
                }
                // The displayed text is the comma-joined member text with its trailing comma
                // removed. The cached JSON list is what fill-back actually uses.
                if (checkControlKey(actionId)) {
                    this.getModel().setValue(actionId, getMultiSelectF7ReturnValue(sb));
                    this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
                }

            }
        }else if(actionId != null && "callback_setfilterdim".equals(actionId)) {
            // Value-filter dimension choices are stored in the page cache by TemplateHelper.
            TemplateHelper.setFilterDimCallBack(closedCallBackEvent, this.getPageCache());
        }else if(actionId != null && "callback_exclusiveset".equals(actionId)) {

            if(closedCallBackEvent.getReturnData() == null){
                return;
            }

            // The exclusive dialog returns a JSON list of dimension numbers. Only the first is
            // kept, and an empty list stores "".
            if(closedCallBackEvent.getReturnData() instanceof String && kd.epm.eb.common.utils.StringUtils.isNotEmpty((String) closedCallBackEvent.getReturnData())){
                String returnData = (String) closedCallBackEvent.getReturnData();

                List<String> selDimNumbers = (List<String>) SerializationUtils.fromJsonString(returnData, List.class);

                String dim = "";
                if(selDimNumbers != null && selDimNumbers.size() > 0){
                    dim = selDimNumbers.get(0);
                }
                TemplateHelper.setSetExclusiveDimCache(dim, this.getPageCache());
            }
        }
    }

    /**
     * Computes which dimensions are hidden. With a dataset, every dimension that is not Account,
     * Metric or one of the dataset's dimensions is hidden. For example, dataset dimensions X and Y
     * against model dimensions Account, X and Z hide only Z. Without a dataset, the set is
     * replaced by Scenario and Process.
     */
    protected void initEbHideDims(){
        Long dataSetID = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        if(dataSetID != null && dataSetID !=0){
            Set<String> datasetDims = new HashSet<>(16);
            datasetDims.add(SysDimensionEnum.Account.getNumber());
            datasetDims.add(SysDimensionEnum.Metric.getNumber());
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query( "eb_dataset",
                    "entryentity.datasetdim.number",
                    new QFilter[]{new QFilter("id", "=", getTemplateModel().getTemplateBaseInfo().getDatasetID())});
            dynamicObjects.forEach(e -> datasetDims.add(e.getString("entryentity.datasetdim.number")));
            List<IDimension> allDims = this.getAllDims();
            for(IDimension dimension : allDims){
                if(!datasetDims.contains(dimension.getNumber())){
                    eb_hideDim.add(dimension.getNumber());
                }
            }
        }else {
            eb_hideDim = Sets.newHashSet(SysDimensionEnum.Scenario.getNumber(), SysDimensionEnum.Process.getNumber());
        }
    }

    /**
     * Adds the runtime text fields for one panel ("view", "page" or "rank") to the cloned entity
     * type. It splits the cached "<item>Fields" list and, for each key not yet a property, derives
     * the base entity and number. Then it adds four text fields: base+number, and base+number with
     * "p", "s" and "t" appended.
     */
    private void bindCtrlMapping(String item) {
        String f7MapFields = this.getPageCache().get(item + "Fields");
        if(StringUtils.isEmpty(f7MapFields)){
            return;
        }

        MainEntityType mainEntityType = this.getModel().getDataEntityType();

        DataEntityPropertyCollection props = mainEntityType.getProperties();
        // The form and entity metadata are read once per instance and reused for every field added
        // afterwards.
        if(entityMeta == null) {
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Form), MetaCategory.Form);
            entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        }
        String[] fields = f7MapFields.split(";");
        for (String field : fields) {
            // Example for "epm_accountmembertree3t": removing the digits gives
            // "epm_accountmembertreet", the trailing "t" is dropped, the entity is
            // "epm_accountmembertree", and removing the entity and suffix letters leaves the
            // number "3".
            String basedataEntity = field.replaceAll("\\d+", "");
            if (basedataEntity.endsWith(VIEWSIGN) || basedataEntity.endsWith(RANKSIGN) || basedataEntity.endsWith(PAGEPOR)) {
                basedataEntity = basedataEntity.substring(0, basedataEntity.length() - 1);
            }
            String number = field.replaceAll(basedataEntity, "");
            number = number.replaceAll(VIEWSIGN, "");
            number = number.replaceAll(RANKSIGN, "");
            number = number.replaceAll(PAGEPOR, "");
            // Keys already present as properties are skipped, so repeated calls from initialize do
            // not add the same field twice.
            if (!props.containsKey(field)) {
                DataEntityUtils.addTextFieldToMainEntity((Container) this.getControl(item + "panel"), mainEntityType, entityMeta, basedataEntity + number, this.getModel(), this.getView());
                DataEntityUtils.addTextFieldToMainEntity((Container) this.getControl(item + "panel"), mainEntityType, entityMeta, basedataEntity + number +"p", this.getModel(), this.getView());

                bindCtrlMappingViewPintNew(item, mainEntityType, basedataEntity, number);
                DataEntityUtils.addTextFieldToMainEntity((Container) this.getControl(item + "panel"), mainEntityType, entityMeta, basedataEntity + number +"t", this.getModel(), this.getView());

                // 行维和列维重新打开时，设置值
                IDimension dimByDseq = getDimByDseq(Integer.parseInt(number));
                if(StringUtils.isNotEmpty(number)
                        && dimByDseq != null){
                    this.getModel().setValue(basedataEntity + number + "t", dimByDseq.getName());
                }
            }
        }
    }

    private void bindCtrlMappingViewPintNew(String item, MainEntityType mainEntityType, String basedataEntity, String number) {
        DataEntityUtils.addTextFieldToMainEntity((Container) this.getControl(item + "panel"), mainEntityType, entityMeta, basedataEntity + number +"s", this.getModel(), this.getView());
    }

    /**
     * Gives this page its own copy of the entity type, which bindCtrlMapping extends with runtime
     * text fields. A clone failure is rethrown unchecked.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Binds the viewpoint, page and row/column fields in that order. initialize and both branches
     * of afterCreateNewData use it.
     */
    private void bindCtrlMapping() {
        bindCtrlMapping("view");
        bindCtrlMapping("page");
        bindCtrlMapping("rank");
    }

    /**
     * Viewpoint fields are added as editable text fields, the same way as page fields.
     */
    private void initViewPointPanelNew(FlexPanelAp pageviewpanel,List<Map<String, String>> list) {

       addF7Items(pageviewpanel,list,false,false);
    }

    /**
     * Re-renders one panel from the current "allPoint" list. It selects the entries of that panel
     * in list order, sends the new control metadata to the client, and rewrites "<item>Fields"
     * with the dimension keys. Row/column items are added locked, and viewpoint and page items are
     * added editable.
     */
    private void initPageViewPanel(String item) {
        FlexPanelAp pageviewpanel = new FlexPanelAp();
        pageviewpanel.setKey(item +"panel");
        List<Map<String, String>> list = new ArrayList<>();
        switch (item) {
            case "view":
                for (Map<String, String> map : getPointEntry()) {
                    if (VIEWPANEL.equals(map.get("panel"))) {
                        list.add(map);
                    }
                }
                initViewPointPanelNew(pageviewpanel,list);
                break;
            case "page":
                for (Map<String, String> map : getPointEntry()) {
                    if (PAGEPANEL.equals(map.get("panel"))) {
                        list.add(map);
                    }
                }
                addF7Items(pageviewpanel, list, false, false);
                break;
            case "rank":
                for (Map<String, String> map : getPointEntry()) {
                    if (RANKPANEL.equals(map.get("panel"))) {
                        list.add(map);
                    }
                }
                addF7Items(pageviewpanel, list, true, true);
                break;
            default:
                break;
            }
        // The panel key is the item name plus "panel", for example "pagepanel". This is also the
        // key that bindCtrlMapping uses to find the container.
        updateControlMetadata(item + "panel", pageviewpanel.createControl());
        StringBuilder sb=new StringBuilder();
        for(ControlAp<?> ap:pageviewpanel.getItems()){
        	if(checkControlKey(ap.getKey())){
        		sb.append(ap.getKey()).append(";");
        	}
        }
        if(sb.length()>0){
        	sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put(item +"Fields",sb.toString());
    }

    /**
     * 判断控件名称key（自建模型私有应用维度也必须验证通过）
     * @param controlKey 控件名称key
     * @return 是否符合要求
     */
    protected boolean checkControlKey(String controlKey) {
        // Every dimension field key starts with a member tree model, and those start with "epm_"
        // or "eb_". The same test therefore separates dimension fields from panels, buttons and
        // callback ids. Null yields false.
        if (controlKey == null) {
            return false;
        }
        // 都是模型中的维度实体
        return controlKey.startsWith("epm_") || controlKey.startsWith("eb_");
    }

    /**
     * Handles the client's "drop" event. It moves the dragged dimension in "allPoint", clears its
     * values when it changed panel, re-renders all three panels, and re-applies rank text and drag
     * settings. Version and DataType dropped into the page panel get default members, and the
     * template is marked changed.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        if ("drop".equals(name)) {
            String eventArgs = e.getEventArgs();
            // The event arguments look like ["panel2","M3s"]. The first element is the drop target
            // (a panel or a field key), and the second is the dragged field key.
            String[] msg = translateMessage(eventArgs);
            String target = msg[0];
            String source = msg[1];
            if (checkControlKey(source)) {
                // interChange returns true only when the dimension moved to another panel.
                boolean clear = interChange(target, source);
                if (clear) {
                    // The dragged field's cached members are cleared. The "change" entry reads
                    // "false" only while "changesign" is reset.
                    this.getPageCache().put(source, null);
                    this.getPageCache().put("change", "false");
                    this.getModel().setValue("changesign", "");
                    this.getPageCache().put("change", "true");
                }
                initPageViewPanel("view");
                initPageViewPanel("page");
                initPageViewPanel("rank");
                setRankValue();
                setDraggable();

                // The sign may have lost its suffix in the move. For example, source "M5s" becomes
                // "M5" in the page panel, so the lookup uses startsWith to find the moved entry.
                if (PAGEPANEL.equals(target) && source != null && (source.startsWith(SysDimensionEnum.Version.getMemberTreemodel()) || source.startsWith(SysDimensionEnum.DataType.getMemberTreemodel()))) {
                    for (Map<String, String> map : getPointEntry()) {
                        if (map != null && source.startsWith(map.get("sign"))) {
                            initDefaultValue(map.get("sign"), map.get("entity"), map.get("number"), "40", IDUtils.toLong(map.get("id")));
                            break;
                        }
                    }
                }
                // After the move, value-filter settings are kept only for dimensions that are
                // still in the row/column panel.
                this.getModel().setDataChanged(true);
                List<Map<String, String>> all = getPointEntry();
                if(CollectionUtils.isNotEmpty(all)){
                    Set<String> rangeDims = all.stream().filter(map -> RANKPANEL.equalsIgnoreCase(map.get("panel"))).map(v -> v.get("number")).collect(Collectors.toSet());
                    TemplateHelper.removeSetFilterDimsCache(rangeDims, this.getPageCache());
                }
            }
        }
    }

    /**
     * 获取数据区域的长度
     *
     * @return 数据区域的长度
     */
    private int getAreaRangeSize() {
        // 获取数据区域的长度
        return getTemplateModel().getAreaRanges() != null ? getTemplateModel().getAreaRanges().size() : 0;
    }

    /**
     * Strips the outer brackets, splits on commas, and strips each element's surrounding quotes,
     * so ["a","b"] becomes {a, b}. Element values must not contain commas.
     */
    private String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    /**
     * Applies one drop to the "allPoint" list and caches the result. A drop on a panel moves the
     * dimension to the end of that panel. A drop on a field moves the dimension to that field's
     * position and adopts its panel. Moves out of the row/column panel are refused when data areas
     * would be left without row or column dimensions. Moves into row/column are first confirmed
     * when the dimension has formulas. Returns whether the panel changed.
     */
    private boolean interChange(String target, String source) {
        boolean clear = false;
        String sourcePanel = "";
        String targetPanel = "";
        int num = -1;
        // num becomes the index of the dragged entry, and targetPanel is set only when the target
        // is a field key.
        List<Map<String, String>> list = getPointEntry();
        for (int i = 0; i < list.size(); i++) {
            Map<String, String> map = list.get(i);
            if (source.equals(map.get("sign"))) {
               sourcePanel = map.get("panel");
               num = i;
            }
            else if (target.equals(map.get("sign"))) {
                targetPanel = map.get("panel");
            }
        }

        // These guards apply only to moves from row/column to a non-row/column target. With one
        // data area, the helper must confirm the area keeps a row and a column dimension. With
        // several data areas, such moves are refused outright.
        int areaRangeSize = getAreaRangeSize();
        if(areaRangeSize > 0){
            Map<String, String> map = list.get(num);
            String dimNumber = map.get("number");
            if(areaRangeSize == 1 && RANKPANEL.equals(sourcePanel)
                    && !RANKPANEL.equals(target)
                    && !RANKPANEL.equals(targetPanel)){

                if(!BGFixTemplateDimMoveHelper.checkDimCanMoveOutRowOrCol(dimNumber, getTemplateModel())) {
                    String errInfo = ResManager.loadKDString("维度移动后数据区域行或列维度为空，请确保行和列都至少有一个维度。",
                            "BGFixTemplateDimMoveHelper_1", "epm-eb-formplugin", new Object[0]);
                    this.getView().showErrorNotification(errInfo);
                    return false;
                }
            }else if(areaRangeSize > 1 && RANKPANEL.equals(sourcePanel)
                    && !RANKPANEL.equals(target)
                    && !RANKPANEL.equals(targetPanel)){
                // With more than one data area, no dimension may leave the row/column panel.
                getView().showErrorNotification(ResManager.loadKDString("有多个数据区域时，不允许移除行列维成员。", "BgFixTemplateDimSettingPlugin_8", "epm-eb-formplugin", new Object[0]));
                return false;
            }
        }

        // A target with the same value as the source panel, or an empty source panel, changes
        // nothing. The list is still written back to the cache.
        if (!StringUtils.isEmpty(sourcePanel) && !StringUtils.isEmpty(target) && !sourcePanel.equals(target)) {
            // 放下目标为面板时移到面板末尾，为维度控件时移到该控件位置
            if (VIEWPANEL.equals(target) || PAGEPANEL.equals(target) || RANKPANEL.equals(target)) {
                Map<String, String> map = list.get(num);
                String dimNumber = map.get("number");
                //拖动到行维和列维，验证维度是否存在取数公式，存在提示
        		if(RANKPANEL.equals(target) && TemplateFormulaUtil.hasSetFormula(getTemplateModel().getFormulaMap(), dimNumber)
        				&& !isFromCallBack) {
        			// When the dimension has formulas, the drop is postponed. The confirm callback
        			// id carries the target and the dimension number, and confirmCallBack replays
        			// the drop with isFromCallBack set so this check is skipped.
        			String showMsg=TemplateFormulaUtil.getInstance().getShowMsg(this.getTemplateModel(), dimNumber);
                	this.getView().showConfirm(showMsg, MessageBoxOptions.OKCancel,
                			new ConfirmCallBackListener("clearFormular_entityPageView"+target+"!"+dimNumber, this));
                	return false;
                }

                // The entry is moved to the end of the list.
                map.put("panel", target);
                list.remove(num);
                list.add(map);
                clear = true;
                // The field value is cleared. A "p" field also clears the field named without the
                // "p".
                this.getModel().setValue(source, null);
        		if(source.endsWith("p")) {
        			this.getModel().setValue(source.substring(0,source.length()-1), null);
        		}
                this.getView().updateView(source);
                // The sign is rewritten for the new panel, for example "M4s" moved to row/column
                // becomes "M4t".
                String sign = map.get("sign");
                sign = handelSign(sign, map.get("panel"));
                map.put("sign", sign);
            }
            else if (checkControlKey(target)) {
                // Dropping on another field uses the positions of both entries in the list.
                int tarumn = -1, sornum = -1;
                for (int i = 0; i < list.size(); i++) {
                    Map<String, String> map = list.get(i);
                    if (target.equals(map.get("sign"))) {
                       tarumn = i;
                    }
                    if (source.equals(map.get("sign"))) {
                        sornum = i;
                    }
                }
                Map<String, String> tar = list.get(tarumn);
                Map<String, String> sor = list.get(sornum);
                // A cross-panel drop changes the dragged entry's panel to the target's, runs the
                // same formula confirmation, clears its values, and re-signs it. A drop within one
                // panel only reorders.
                if (!tar.get("panel").equals(sor.get("panel"))) {

                    String dimNumber = sor.get("number");
                    //拖动到行维和列维，验证维度是否存在取数公式，存在提示
            		if(RANKPANEL.equals(tar.get("panel")) 
            				&& TemplateFormulaUtil.hasSetFormula(getTemplateModel() .getFormulaMap(), dimNumber)
            				&& !isFromCallBack) {
            			// Same deferral as the panel-drop case: the drop is replayed from
            			// confirmCallBack once formulas are confirmed for clearing.
            			String showMsg=TemplateFormulaUtil.getInstance().getShowMsg(this.getTemplateModel(), dimNumber);
                    	this.getView().showConfirm(showMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("clearFormular_entityPageView"+target+"!"+dimNumber, this));
                    	return false;
                    }

                    sor.put("panel", tar.get("panel"));
                    clear = true;
                    this.getModel().setValue(source, null);
            		if(source.endsWith("p")) {
            			this.getModel().setValue(source.substring(0,source.length()-1), null);
            		}
                    this.getView().updateView(source);
                    String sign = sor.get("sign");
                    sign = handelSign(sign, sor.get("panel"));
                    sor.put("sign", sign);
                }
                // The dragged entry is removed and inserted at the target's old index. For
                // [A,B,C], dropping C on A gives [C,A,B], and dropping A on C gives [B,C,A].
                list.remove(sor);
                list.add(tarumn, sor);
            }
        }
        // The changed list is written back, because getPointEntry returns a fresh copy that is
        // discarded otherwise.
        this.getPageCache().put(ALL, SerializationUtils.toJsonString(list));
        return clear;
    }

    /**
     * Set to true by confirmCallBack just before replaying a drop, so interChange skips the
     * formula confirmation for that drop and any later one.
     */
    private boolean isFromCallBack = false;

    /**
     * After a Yes on the formula prompt, marks the matching formulas for clearing and replays the
     * postponed drop as a synthetic "drop" event.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
    	super.confirmCallBack(event);
    	String callBackId = event.getCallBackId();
    	if(callBackId!=null && callBackId.startsWith("clearFormular_entityPageView")
    			&& MessageBoxResult.Yes.equals(event.getResult())){
    		// An id such as "clearFormular_entityPageViewpanel3!Account" splits into a prefix,
    		// from which the target "panel3" is recovered, and the dimension number "Account".
    		String[] arr = callBackId.split("!");
    		String prefix = arr[0];//自定义标识
    		String dimNumber = arr[1];
    		String type = dimNumber;//公式类型
    		// Entity formulas are tracked under the ENTITY_PAGEVIEW formula type. Every other
    		// dimension uses its own number as the type.
    		if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
    			type = FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber();
    		}
    		clearFormula(type);
    		String sign = null;
    		for(Map<String, String> map : getPointEntry()) {
    			if(map!=null && dimNumber.equals(map.get("number"))) {
    				sign = map.get("sign");
    				break;
    			}
    		}
    		if(sign!=null) {
    			isFromCallBack = true;
    			// The replayed event uses the dimension's current sign as the source, in the same
    			// ["target","sign"] form that translateMessage expects.
    			customEvent(new CustomEventArgs(this,"","drop", "[\""+prefix.replaceAll("clearFormular_entityPageView" , "")+"\",\""+sign+"\"]"));
    		}
    		return;
    	}
    }

    /**
     * Collects the keys of template formulas whose "formulaType" equals the given type and caches
     * them as "clearFormulas", or clears that entry when none match. handlePageDataAndClose
     * returns this entry to the parent. A template without formulas leaves the entry unchanged.
     */
    private void clearFormula(String type) {
    	if(type == null) {
    		return;
    	}
    	ITemplateModel templateModel = this.getTemplateModel();
    	Map<String, Map<String, String>> formulaMap = null;
    	if(templateModel!=null && ((formulaMap = templateModel.getFormulaMap())!=null)) {
    		Set<String> clearFormulas = new HashSet<>(16);
    		for(Map.Entry<String, Map<String, String>> entry:formulaMap.entrySet()) {
    			Map<String, String> map = entry.getValue();
    			if(type.equals(map.get("formulaType"))) {
    				clearFormulas.add(entry.getKey());
    			}
    		}
    		if(!clearFormulas.isEmpty()) {
    			this.getPageCache().put("clearFormulas", SerializationUtils.toJsonString(clearFormulas));
    		}else {
    			// 清空
    			this.getPageCache().put("clearFormulas", null);
    		}
    	}
    }

    /**
     * Drops one trailing "s", "t" or "p" and then appends the suffix of the new panel. For
     * example, "M4t" becomes "M4s" in the viewpoint panel and "M4" in the page panel, since page
     * signs get no suffix.
     */
    private String handelSign(String sign, String panel) {
        sign = (sign.endsWith(VIEWSIGN) || sign.endsWith(RANKSIGN) || sign.endsWith(PAGEPOR)) ? sign.substring(0, sign.length() - 1) : sign;
        if (panel.equals(VIEWPANEL)) {
            sign += VIEWSIGN;
        }
        else if (panel.equals(RANKPANEL)) {
            sign += RANKSIGN;
        }
        return sign;
    }

    /**
     * 上送元数据到前端
     * @param key 控件名称key
     * @param ctl 上送元数据
     */
    @SuppressWarnings("unchecked")
    protected void updateControlMetadata(String key, Map<String, Object> ctl) {

        // Sends the control metadata to the client under the panel key as an
        // "updateControlMetadata" action.
        List<Object> paras = new ArrayList<>(2);
        paras.add(key);
        // 如果控件没有内容，则将items设置为空数组，防止前台报错
        if (ctl.get("items") == null) {
            ctl.put("items", new Object[0]);
        }
        paras.add(ctl);
        getView().getService(IClientViewProxy.class).addAction("updateControlMetadata", paras);
    }
    
    /**
     * Adds one field per entry to the panel, keyed by the entry's sign and titled with its name.
     * The single and lock flags pick the field kind. Every field is centred, 40px high, fires
     * update events, and has no quick-add.
     */
    protected void addF7Items(ContainerAp pageviewpanel, List<Map<String, String>> list, boolean single, boolean lock) {
        for (Map<String, String> e : list) {
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setName(new LocaleString(e.get("name")));
            f7Field.setKey(e.get("sign"));
            // Entity in the page panel is locked in every mode, so its value cannot be edited.
            if("Entity".equals(e.get("number")) && PAGEPANEL.equals(e.get("panel"))){
                f7Field.setLock("new,edit,view");
            }
            // Only single without lock produces a base-data field bound to the entry's member tree
            // model. Every other combination produces a text field.
            if (single & !lock) {
                Field<?> basedata = new BasedataField();
                if (basedata.getClass().equals(BasedataField.class)) {
                    ((BasedataField) basedata).setViewDetail(false);
                }
                ((BasedataField) basedata).setBaseEntityId(e.get("entity"));
                f7Field.setField(basedata);
            }else {
                // Unlocked text fields use edit style 1 and show a title. Locked ones hide the
                // title and size themselves to the name.
                f7Field.setShowTitle(false);
                Field<?> basedata = new TextField();
                if (!lock) {
                    ((TextField)basedata).setEditStyle(1);
                    f7Field.setShowTitle(true);
                }else {
                    String name = e.get("name");
                    if (StringUtils.isNotEmpty(name)) {
                        // The width grows with the name, for example a 7-character name gives
                        // 7*10+80 = 150px.
                        f7Field.setWidth(new LocaleString(name.length() * 10 + 80 + "px"));
                    }
                }
                f7Field.setField(basedata);
            }
            f7Field.setFieldTextAlign("center");
            f7Field.setHeight(new LocaleString("40px"));

            Style style = new Style();
            Margin margin = new Margin();
            Padding padding = new Padding();
            padding.setRight("14px");
            padding.setLeft("14px");
            margin.setLeft("30px");
            margin.setRight("1px");
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            style.setPadding(padding);

            f7Field.setStyle(style);
            // Single locked fields, which are the row/column fields, put the label beside the
            // value.
            if (single&&lock) {
                f7Field.setLabelDirection("h");
            }
            f7Field.setFireUpdEvt(true);
            f7Field.setQuickAddNew(false);
            pageviewpanel.getItems().add(f7Field);
        }
    }

    /**
     * Returns a freshly deserialized copy of "allPoint" on each call, building the default list
     * first if nothing is cached. Changes to the copy persist only when written back.
     */
    @SuppressWarnings("unchecked")
    protected List<Map<String, String>> getPointEntry() {
        if (this.getPageCache().get(ALL) == null) {
            loadAllDim();
        }
        return (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(ALL), List.class);
    }

    /**
     * Looks up the member by number in the given dimension and, if it exists, caches it as the
     * field's single selection with the given scope and shows its display text. A member that does
     * not exist leaves the field and its cache untouched.
     */
    private void initDefaultValue(String sign, String entity, String number, String scope, Long dimensionId) {
        DynamicObject obj = QueryDimensionServiceHelper.getMemberMsgByNumber(this.getTemplateModel().getModelId(), number, entity,dimensionId);
        // 默认成员不存在时不设置默认值
        if (obj == null) {
            return;
        }
        long id = obj.getLong("id");
        List<Map<String, String>> li = new ArrayList<>();
        Map<String, String> m = new HashMap<>();
        m.put("id", String.valueOf(id));
        m.put("scope", scope);
        m.put("number", obj.getString("number"));
        m.put("name", obj.getString("name"));
        li.add(m);
        StringBuilder sb = new StringBuilder();
        // The scope arrives as a string ("10" or "40" from the callers) and is parsed before
        // choosing the display text. The trailing comma is then removed before the value is set.
        buildPageViewShowName(sb, obj.getString("name"), Integer.parseInt(scope));
        if (StringUtils.isNotEmpty(sb.toString())) {
            this.getModel().setValue(sign, sb.substring(0, sb.length() - 1));
        }
        this.getPageCache().put(sign, SerializationUtils.toJsonString(li));
    }

    /**
     * 构建单维度多选F7，返回的文本显示，自定义Scope逻辑
     *
     * @param sb       StringBuilder
     * @param name     成员名称
     * @param val      成员Scope
     */
    private void buildPageViewShowName(StringBuilder sb, String name, int val) {

        // Unlike buildMultiSelectF7ReturnValue, scope 0 gets no special case here: only a scope
        // that RangeEnum maps to ONLY shows the bare name.
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else{
            sb.append(name).append(ResManager.loadKDString("的", "BgFixTemplateDimSettingPlugin_0", "epm-eb-formplugin", new Object[0]))
                    .append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }

    /**
     * Builds the template model once per instance. The model text comes from the parent's page
     * cache first and then from the custom parameter. With neither, an empty FixTemplateModel is
     * used. The base info is then attached from this page's cache or the custom parameter, when
     * present.
     */
    protected ITemplateModel getTemplateModel() {

        if (templateModel != null) {
            return templateModel;
        }

        IPageCache pageCache = getView().getParentView().getService(IPageCache.class);

        String template = pageCache.get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            template = (String) this.getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }
        if (StringUtils.isEmpty(template)) {
            templateModel = new FixTemplateModel();
        }else {
            templateModel = FixtemplateSerializerUtil.read(template);
        }

        // The base info is stored as serialized bytes, so it is deserialized with ObjectSerialUtil
        // rather than parsed as JSON.
        String templateinfo = this.getPageCache().get(BGTEMPLATE_INFO);
        if(StringUtils.isEmpty(templateinfo)){
            templateinfo = (String) this.getView().getFormShowParameter().getCustomParam(BGTEMPLATE_INFO);
        }
        if(StringUtils.isNotEmpty(templateinfo)){
            templateModel.setTemplateBaseInfo((BgTemplate) ObjectSerialUtil.deSerializedBytes(templateinfo));
        }

        return templateModel;
    }

    /**
     * The dialog is in edit state when the parent's cache marks it, or when the template has base
     * info with a non-zero id. With neither, it is a new template.
     */
    private boolean isEditState() {
        IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
        if (!"1".equals(pageCache.get(ISEDIT))
                && (getTemplateModel().getTemplateBaseInfo() == null || getTemplateModel().getTemplateBaseInfo().getId().longValue() == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Linear search of the dataset dimensions by DSeq. Returns null when nothing matches or no
     * dimensions are loaded.
     */
    private IDimension getDimByDseq(int dseq) {
        if (this.getAllDims() != null) {
            for (IDimension d : getAllDims()) {
                if (d.getDSeq().intValue() == dseq) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Linear search by exact dimension number, with the same null results as getDimByDseq.
     */
    protected IDimension getDimByNumber(String dimNumber) {
        if (this.getAllDims() != null) {
            for (IDimension d : getAllDims()) {
                if (d.getNumber().equals(dimNumber)) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Reloads when the list is empty. It is restored from the cached bytes when present. Otherwise
     * it is built from the model cache for the template's dataset, with each Dimension copied into
     * a DefaultDimension, and cached for later requests. dimNumbers is rebuilt from the result.
     */
    public List<IDimension> getAllDims() {
        if (allDims == null || allDims.isEmpty()) {
            if (this.getPageCache().get("allDims") != null) {
                allDims = (List<IDimension>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("allDims"));
            }
            else {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
                List<Dimension> dims = modelCacheHelper.getDimensionList(getTemplateModel().getTemplateBaseInfo().getDatasetID());
                allDims = new ArrayList<>(16);
                for (Dimension d : dims) {
                    IDimension dim = new DefaultDimension();
                    dim.setId(d.getId());
                    dim.setNumber(d.getNumber());
                    dim.setShortNumber(d.getShortNumber());
                    dim.setName(d.getName());
                    dim.setDSeq(d.getSeq());
                    dim.setMemberModel(d.getMemberModel());
                    allDims.add(dim);
                }
                this.getPageCache().put("allDims", ObjectSerialUtil.toByteSerialized(allDims));
            }
            dimNumbers.clear();
            allDims.forEach(d -> dimNumbers.add(d.getNumber()));
        }
        return allDims;
    }

    /**
     * An empty set triggers getAllDims, which fills it as a side effect.
     */
    public Set<String> getDimNumbers() {
        if (dimNumbers == null || dimNumbers.isEmpty()) {
            getAllDims();
        }
        return dimNumbers;
    }

    /**
     * Only the "confirm" operation is handled. On success the dialog fills the template and
     * closes. On failure the first error or validation message is shown.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String objectId = eventArgs.getOperateKey();
        switch (objectId) {
            case "confirm":
                if (eventArgs.getOperationResult().isSuccess()) { // 操作成功
                    handlePageDataAndClose();
                }
                else {
                    List<IOperateInfo> errorInfos = eventArgs.getOperationResult().getAllErrorOrValidateInfo();
                    this.getView().showErrorNotification(errorInfos.get(0).getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs only when fill-back succeeds. It returns a JSON map to the parent with the serialized
     * template, the formulas to clear, the exclusive dimension and the data-area deletion info,
     * then removes the published page id and closes.
     */
    private void handlePageDataAndClose() {
        if (fillBack2TemplateModel()) {
            ITemplateModel templateModel = getTemplateModel();
            Collection<String> pageViewDims = new HashSet<>(16);
            if (templateModel.getViewpointmembentry() != null) {
                pageViewDims.addAll(templateModel.getViewpointmembentry().stream().map(e -> e.getDimension().getNumber())
                        .collect(Collectors.toSet()));
            }
            if (templateModel.getPagemembentry() != null) {
                pageViewDims.addAll(templateModel.getPagemembentry().stream().map(e -> e.getDimension().getNumber())
                        .collect(Collectors.toSet()));
            }

            Map<String,Object> returnData = new HashMap<>(16);
            String templateModelStr = FixtemplateSerializerUtil.toJson(getTemplateModel());
            returnData.put("templateModel",templateModelStr);
            returnData.put("clearFormulas",this.getPageCache().get("clearFormulas"));
            // 排他维度
            returnData.put("exclusiveDim", this.getPageCache().get("cache_exclusiveset_dim"));
            // 数据区域删除信息
            returnData.put("deleInfo", this.getPageCache().get("deleInfo"));
            this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
            this.getView().getParentView().getPageCache().remove("pageid");
            this.getView().close();
        }
    }


    /**
     * Delegates the viewpoint-entry check to the var plugin, which may add the entry to view and
     * visibleDims. A false result aborts fill-back.
     */
    private boolean fillBack2TemplateModelCheckViewPanelNew(Map<String,String> map,List<Map<String, String>> view,Set<String> visibleDims) {
       return BgFixTemplateDimSettingVarPlugin.getInstance().fillBack2TemplateModelCheckViewPanelVar(map, view,visibleDims,this);
    }

    /**
     * Delegates writing one viewpoint entry into the template to the var plugin. A false result
     * aborts fill-back.
     */
    private boolean fillBack2TemplateModelPutViewPanelNew(Map<String,String> entry) {
        return BgFixTemplateDimSettingVarPlugin.getInstance().fillBack2TemplateModelPutViewPanelVar(entry,this);
    }

    /**
     * Rebuilds the template's viewpoint, page and hidden entries from "allPoint". The steps are:
     * sort entries by panel and validate them, require at least one row/column dimension, write
     * viewpoints, check hidden-dimension relations, write pages with their members and views,
     * prune the filter and exclusive caches, validate account variables, and record data-area
     * deletions. It then drops stale view settings and stores the model in the parent's page
     * cache. Any failed check shows a message and returns false.
     */
    private boolean fillBack2TemplateModel() {
        ITemplateModel templateModel = getTemplateModel();

        List<Map<String, String>> view = new ArrayList<>(16);
        List<Map<String, String>> page = new ArrayList<>(16);
        List<Map<String, String>> rank = new ArrayList<>(16);
        Set<String> visibleDims = new HashSet<>(16);
        // 用于记录页面维或变量维度
        Set<String> pageDims = new HashSet<>(16);
        // Deletion info from an earlier attempt is removed, so only the current run's result is
        // returned.
        this.getPageCache().remove("deleInfo");
        // Both entry lists are cleared before being refilled, so removed dimensions do not
        // survive. An aborted run leaves the lists cleared.
        templateModel.getViewpointmembentry().clear();
        templateModel.getPagemembentry().clear();
        for (Map<String, String> map : getPointEntry()) {
            String dimNumber = map.get("number");
            if (VIEWPANEL.equals(map.get("panel"))) {

                if(!fillBack2TemplateModelCheckViewPanelNew(map,view,visibleDims)){
                    return false;
                }

            }
            else if (PAGEPANEL.equals(map.get("panel"))) {
                // Every page dimension except Entity must have a non-empty cached member list.
                if (!"Entity".equals(dimNumber)&&(this.getPageCache().get(map.get("sign")) == null || ((List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(map.get("sign")), List.class)).size() == 0)) {
                    getView().showTipNotification(ResManager.loadKDString("请选择页面维成员。","BgFixTemplateDimSettingPlugin_6","epm-eb-formplugin",new Object[0]));
                    return false;
                }
                page.add(map);
                visibleDims.add(dimNumber);
                pageDims.add(dimNumber);
            }
            else if (RANKPANEL.equals(map.get("panel"))) {
                rank.add(map);
                visibleDims.add(dimNumber);
            }
        }
        // A template with no row/column dimension is rejected.
        if(rank.size()<1){
            getView().showTipNotification(ResManager.loadKDString("请设置行列维度。","BgFixTemplateDimSettingPlugin_7","epm-eb-formplugin",new Object[0]));
            return false;
        }

        // Viewpoint entries are written only after every panel has passed its checks. A false
        // result from the var plugin aborts the save. The hidden-dimension relation check follows.
        for (Map<String, String> entry : view) {

            if(!fillBack2TemplateModelPutViewPanelNew(entry)){
                return false;
            }
        }

        // 检查隐藏维度关联关系并提示
        if(BgTemplateDimRelationPlugin.getInstance().invalidHideDimRelation(getTemplateModel(), this.getView())){
            return false;
        }

        // 页面维写回模板
        Set<String> pageDimSet = new HashSet<>(16);
        // Each page entry is added to the template before its members are checked, so the
        // dimension is present even when a later check fails.
        for (Map<String, String> entry : page) {
            String entrySign = entry.get("sign");
            String dimNumber = entry.get("number");
            pageDimSet.add(dimNumber);
            IPageDimensionEntry dimensionEntry = new DefaultPageDimensionEntry();
            templateModel.addPagemembentry(dimensionEntry);
            dimensionEntry.setDimension(new DefaultDimension(IDUtils.toLong(entry.get("id") + ""),
                    entry.get("name"),
                    dimNumber,
                    Integer.valueOf(entry.get("seq"))));
            // Entity is written with no members.
            if("Entity".equals(dimNumber)){
                continue;
            }
            if(this.getPageCache().get(entrySign) == null){
                getView().showErrorNotification(ResManager.loadKDString("请选择页面维成员。","BgFixTemplateDimSettingPlugin_6","epm-eb-formplugin",new Object[0]));
                return false;
            }
            List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(entrySign), List.class);
            membColl.forEach(m -> dimensionEntry.addOneMember(new DefaultDimMember(IDUtils.toLong(m.get("id") + ""),
                    m.get("name"),
                    m.get("number"),
                    Integer.parseInt(m.get("scope")))));

            // 缓存中有维度视图时写回templateModel
            String viewId = this.getPageCache().get(entrySign + "viewId");
            // A view chosen in the member selector for this field is saved as the dimension's view
            // in the template.
            if(viewId != null){
                templateModel.getDimemsionViews().put(dimNumber, IDUtils.toLong(viewId));
            }
        }
        // 移除不在页面维中的排他维度缓存
        TemplateHelper.removeExclusiveDimCache(pageDimSet, this.getPageCache());
        // The row/column dimension numbers are collected in panel order. They feed the
        // filter-cache pruning, the account variable check and the data-area handling below.
        List<String> rowcolDims = new ArrayList<>(16);
        for (Map<String, String> entry : rank) {
            rowcolDims.add(entry.get("number"));
        }

        // 移除不在行列维中的按值筛选维度缓存
        TemplateHelper.removeSetFilterDimsCache(rowcolDims, this.getPageCache());

        // Account variables are checked against the page dimensions and the row/column dimensions,
        // which are passed for both the row and column arguments. A non-empty message aborts the
        // save.
        String errInfo = TemplateVarUtil.checkAccountVar(templateModel, pageDims, rowcolDims, rowcolDims, true);
        if (StringUtils.isNotEmpty(errInfo)) {
            getView().showErrorNotification(errInfo);
            return false;
        }

        // Data areas are adjusted for dimensions that left the row/column panel. Any removed rows
        // or columns are cached as "deleInfo" for the parent.
        BGFixTemplateDimMoveInfoPojo delInfo = BGFixTemplateDimMoveHelper.handleDimMoveOutRowOrCol(rowcolDims, templateModel, this.getView());
        if(CollectionUtils.isNotEmpty(delInfo.getCol()) || CollectionUtils.isNotEmpty(delInfo.getRow())) {
            loggerv.info("delInfo:" + delInfo);
            this.getPageCache().put("deleInfo", SerializationUtils.toJsonString(delInfo));
        }

        // Every dataset dimension not shown in the viewpoint, page or row/column panel becomes a
        // hidden entry with a default member.
        templateModel.getHidedimentry().clear();
        for (int i = 0; i < getAllDims().size(); i++) {
            IDimension d = getAllDims().get(i);
            if (!visibleDims.contains(d.getNumber())) {
                IViewPointDimensionEntry dimEntry = new DefaultViewPointDimensionEntry();
                dimEntry.setDimension(new DefaultDimension(d.getId(), d.getName(), d.getNumber(), d.getDSeq()));
                // The default member comes from getDefaultDimMember. For a user-defined dimension
                // with short number C3 it is "C3None". For a system dimension not in that mapping
                // it is null.
                dimEntry.setMember(new DefaultDimMember(null, null, getDefaultDimMember(d, d.getNumber()), 0));
                templateModel.addHidedimentry(dimEntry);
            }
        }
        
        // 移除默认的视图设置
        Map<String, Long> dimViews = templateModel.getDimemsionViews();
        Set<String> pageViewDims = new HashSet<>(16);
        templateModel.getViewpointmembentry().forEach(e -> pageViewDims.add(e.getDimension().getNumber()));
        templateModel.getPagemembentry().forEach(e -> pageViewDims.add(e.getDimension().getNumber()));
        // View settings for dimensions in the template's row/column list are removed.
        templateModel.getRowcolDims().forEach(e -> {
            Long l = dimViews.remove(e);
        });

        // View keys containing "_" are removed when the part before the first "_" is a viewpoint
        // or page dimension, so "Entity_1" goes when Entity is a page dimension.
        Iterator<String> iterator = dimViews.keySet().iterator();
        while(iterator.hasNext()){
            String dimViewKey = iterator.next();
            if(dimViewKey.contains("_") && pageViewDims.contains(dimViewKey.split("_")[0])){
                iterator.remove();
            }
        }

        // The parent's cache receives the model and the edit flag, so reopening the dialog
        // rebuilds it in edit state.
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        pageCache.put(TEMPLATE_MODEL, ObjectSerialUtil.toByteSerialized(templateModel));
        pageCache.put(ISEDIT, "1");

        // Value-filter dimensions are copied from the page cache into the template last, after the
        // cache has been pruned.
        TemplateHelper.fillBack2TemplateModelFilterDims(templateModel, this.getPageCache());

        return true;
    }

    /**
     * Adds nothing to the base behaviour. Field changes are handled through the click and callback
     * flows.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * 获取默认的没有选择的维度成员
     * 
     * @param dimNumber
     *            维度编码
     * @return 默认维度成员
     */
    private String getDefaultDimMember(String dimNumber) {
        // Fixed default member codes for six system dimensions. Any other dimension number yields
        // null.
        String defaltDimMember = null;
        if (dimNumber.equals(SysDimensionEnum.Scenario.getNumber())) {
            defaltDimMember = "NoScenario";
        }
        else if (dimNumber.equals(SysDimensionEnum.AuditTrail.getNumber())) {
            defaltDimMember = "EntityInput";
        }
        else if (dimNumber.equals(SysDimensionEnum.DataType.getNumber())) {
            defaltDimMember = "Budget";
        }
        else if (dimNumber.equals(SysDimensionEnum.Currency.getNumber())) {
            defaltDimMember = "CNone";
        }
        else if (dimNumber.equals(SysDimensionEnum.InternalCompany.getNumber())) {// 内部公司
            defaltDimMember = "ICNone";
        }
        else if (dimNumber.equals(SysDimensionEnum.ChangeType.getNumber())) {
            defaltDimMember = "CurrentPeriod";
        }

        return defaltDimMember;
    }

    /**
     * Null inputs yield null. User-defined tree dimensions default to their short number plus
     * "None", and all others use the fixed mapping.
     */
    private String getDefaultDimMember(IDimension dimension, String dimNumber) {
        if (dimension == null || dimNumber == null) {
            return null;
        }
        /**
         * 私有应用维度，加一个ShortNumber+None作为默认维度
         */
        if (!USERDEFINE_MEMBERTREE_MODEL.equals(dimension.getMemberModel())) {
            return getDefaultDimMember(dimNumber);
        }
        else {
            return (dimension.getShortNumber() + "None");
        }
    }

    /**
     * The model id is read from the "KEY_MODEL_ID" custom parameter each time it is needed.
     */
    @Override
    public Long getModelId() {
        return (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
    }

    /**
     * Base-data F7 fields get the single-member selector below, using the template's dataset.
     */
    @Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		long modelId = this.getModelId();
		long dataSetId = this.getTemplateModel().getTemplateBaseInfo().getDatasetID();
		commonSwitchF7(e, modelId, dataSetId);
	}

    private void commonSwitchF7(BeforeF7SelectEvent e, Long modelId, Long dataSetId) {

        // The dimension number is resolved from the field key and doubles as the view lookup key.
        // A single-member F7 is then opened with variables and views enabled and without
        // permission checks or tree cutting. Account also gets the dataset when one is set.
        String key = e.getProperty().getName();
        //获取当前维度编码
        String dimNumber = getCurrentDimNumber(key);
        //获取维度视图id
        long viewId = getDimViewId(dimNumber, dimNumber, dataSetId);
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(this.getTemplateModel().getTemplateBaseInfo().getBizModel());
        //设置对应的维度视图id
        if(IDUtils.isNotNull(viewId)){
            f7Param.setViewId(viewId);
        }

        if ("Account".equals(dimNumber) && IDUtils.isNotNull(dataSetId)) {
            f7Param.setDatasetId(dataSetId);
        }

        // 打开成员F7
        f7Param.setShowVariable(true);
        f7Param.setEnableView(true);

        // 不校验权限
        f7Param.setVerifyPermission(false);
        f7Param.setCutTree(false);

        NewF7Utils.openF7(e, f7Param);
    }

    /**
     * 获取sign对应的维度视图id
     * @param sign 控件名称key
     * @param dimNumber  维度编码
     * @param dataSetId  数据集id
     * @return  维度视图id
     */
    private long getDimViewId(String sign, String dimNumber, long dataSetId) {

        // Resolves a view id by precedence: first the view cached for this sign, then the
        // template's view for the dimension, then the dataset default from
        // DimensionViewServiceHelper. A null result becomes 0.
        Long viewId = null;
        if(sign != null && this.getPageCache().get(sign + "viewId") != null) {
            viewId = IDUtils.toLong(this.getPageCache().get(sign + "viewId"));
        }else if(dimNumber != null && this.getTemplateModel().getDimemsionViews().get(dimNumber) != null){
            viewId = this.getTemplateModel().getDimemsionViews().get(dimNumber);
        }else {
            viewId = DimensionViewServiceHelper.getViewId(dataSetId, dimNumber);
        }
        return viewId == null ? 0 : viewId;
    }

    /**
     * Finds the entry whose sign equals the key, ignoring case, and returns its dimension number.
     * Returns "" when no entry matches.
     */
    @Override
    public String getCurrentDimNumber(String controlKey) {

        String result = "";
        List<Map<String, String>> allp = getPointEntry();
        for (Map<String, String> map : allp) {
            if(map.get("sign").equalsIgnoreCase(controlKey)) {
                result = map.get("number");
                break;
            }
        }

        return result;
    }
}
