/*
 * Backs a dialog that reviews values pasted into a report's floating area before they are applied.
 * Rows arrive as a serialized map from a tab key to a list of FloatPasteInfo, one tab per map
 * entry, and the map is kept in the page cache under floatPasteInfoMap. Selecting a tab loads its
 * rows into the entryentity grid, where the user picks for each row whether to add a new member
 * (deal 1), select an existing one (deal 2) or skip it (deal 3). Edits from propertyChanged and F7
 * results from closedCallBack are written back into the cached map by current tab key and row
 * index. On OK the rows are validated, new members are created tab by tab, and the remaining rows
 * are serialized and returned to the parent view.
 */
package kd.epm.eb.formplugin.report.reportview;

import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.property.PropertyEnum;
import kd.epm.eb.common.dimension.property.PropertyMemObj;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.pojo.DynamicAlertPojo;
import kd.epm.eb.common.tree.Recorder;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetaUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.base.DynamicAlertUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.report.reportview.utils.PasteCheckUtils;
import kd.epm.eb.model.utils.DimMemberNumberUtil;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import kd.epm.eb.spread.fix.FloatPasteInfo;
import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.utils.ReportEditHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 浮动区域-属性填充校验页面
 */
public class FloatPasteCheckPlugin extends AbstractFormPlugin implements RowClickEventListener, TabSelectListener {

    /**
     * Written to only when creating members in checkAddNewDimnums fails, just before the error is
     * rethrown as a KDBizException.
     */
    private static final Log log = LogFactory.getLog(FloatPasteCheckPlugin.class);
    //属性（列表-下拉框）
    public static final String ATTRIBUTE = "attribute";
    //属性（文本-文本缓存值）
    public static final String ATTRIBUTE_TEXT = "textattribute";
    //属性（日期）
    public static final String ATTRIBUTE_DATE = "dateattribute";
    //缓存属性
    public static final String CACHHE_ATTRIBUTE = "cache_attribute";

    /**
     * Page-cache keys holding how many list, text and date attribute columns the current tab uses.
     * buildAttributeComboItems writes them, and setAttributeVisible reads them to show that many
     * columns of each kind.
     */
    public static final String ATTRIBUTE_NUM = "attributeNum";
    public static final String ATTRIBUTE_TEXT_NUM = "attribute_text_num";
    public static final String ATTRIBUTE_DATE_NUM = "attribute_date_num";
    /**
     * Taken lazily from the parent report process by getEbSpreadManager, and only after the report
     * version check passes.
     */
    private IEbSpreadManager ebSpreadManager;
    /**
     * Formats date attribute values as yyyy-MM-dd strings before they are stored as property
     * values in propertyChanged.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Read lazily from the form's custom parameter "modelid" when it is first needed.
     */
    Long modelId;
    /**
     * Created lazily in getModelCacheHelper from the same "modelid" custom parameter and reused
     * for every dimension and member lookup on this page.
     */
    private IModelCacheHelper modelCacheHelper;
    /**
     * The parent view's report plugin, resolved once by getFixReportProcess and used to open the
     * member F7 and to reach the spread manager.
     */
    private FixReportProcess fixReportProcess;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three click keys here are the only ones click handles; any other key raises
        // IllegalStateException there.
        this.addClickListeners("btn_cancel","btn_ok","selectexist");
        // Row clicks record the clicked row index, which the selectexist button later uses to find
        // the row to edit.
        this.getEntryGrid().addRowClickListener(this);
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Passing false means a missing paste parameter yields an empty map, so no tabs are built
        // and the page still opens without an error.
        this.initTabap(getPasteInfoMap(false));
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        try {
            String tabKey = tabSelectEvent.getTabKey();
            // A blank tab key is ignored, so the current tab and the grid stay as they were.
            if (StringUtils.isEmpty(tabKey)) {
                return;
            }
            // The key must be stored before the grid is refreshed, because getPasteInfos and
            // cachePasteInfos find the current tab's list through it.
            this.getPageCache().put("currentTabKey", tabKey);
            Map<String, List<FloatPasteInfo>> pasteInfoMap = getPasteInfoMap(true);
            this.refreshPasteEntry(pasteInfoMap.get(tabKey));
            //将对tabKey对应的数据放到前端后，对数据进行修改时，在propertyChanged会将修改的数据放到相应的tabKey中，因此需要把修改完后的数据同步放到页面缓存中
            this.getPageCache().put("floatPasteInfoMap", ObjectSerialUtil.toByteSerialized(pasteInfoMap));
        } catch (Exception e) {
            // Business exceptions are rethrown with their message so the user sees them. Any other
            // exception goes to dealException with this method's name.
            if (e instanceof KDBizException) {
                throw new KDBizException(e.getMessage());
            }
            CommonServiceHelper.dealException(this.getView(), "FloatPasteCheckPlugin.tabSelected", e);
        }
    }

    /**
     * Adds errors for one tab's rows into totalCheckResult, keyed first by tab name and then by a
     * 1-based row label. The tab name is the dimension name followed by the property names, joined
     * by underscores; for example, dimension Product with properties Color and Size gives
     * "Product_Color_Size". Deal 1 rows are checked only when the first row allows quick adding.
     * Deal 2 rows are checked for a chosen member. Deal 3 rows are not checked.
     */
    private void validEntryData(List<FloatPasteInfo> list, Map<String,Map<String,Set<String>>> totalCheckResult, IModelCacheHelper modelCacheHelper) {
        if (CollectionUtils.isNotEmpty(list)) {
            FloatPasteInfo floatPasteInfo = list.get(0);
            // The dimension comes from the first row. If the model has no such dimension, nothing
            // in the list is validated.
            Dimension dimension = modelCacheHelper.getDimension(floatPasteInfo.getDimNumber());
            if (dimension != null) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(dimension.getName()).append("_");
                List<PropertyObj> propertys = floatPasteInfo.getDimPropertys() == null ? new ArrayList<>(10) : floatPasteInfo.getDimPropertys();
                propertys.forEach(propertyObj -> stringBuilder.append(propertyObj.getName()).append("_"));
                // The builder always ends with an underscore at this point, and the substring
                // below drops it.
                if (stringBuilder.length() > 0) {
                    // 当前grid名称
                    String tabName = stringBuilder.substring(0, stringBuilder.length() - 1);
                    // 是否是要唯一
                    boolean nameUniqueBoolean = ParamQueryServiceHelper.getBoolean(modelCacheHelper.getModelobj().getId(), ParamEnum.BG062);
                    // nameMap exists only when the model parameter requires unique member names.
                    // It is read and written only inside the same check, so it is never touched
                    // while null.
                    Map<String, List<FloatPasteInfo>> nameMap = null;
                    if (nameUniqueBoolean) {
                        nameMap = new HashMap<>(16);
                    }
                    for (int i = 0; i < list.size(); i++) {
                        FloatPasteInfo pasteInfo = list.get(i);
                        // The label is the key for a row's errors. Its LinkedHashSet keeps
                        // messages in the order they were found and drops repeated messages.
                        String indexRow = ResManager.loadResFormat("第%1行：", "FloatPasteCheckPlugin_13", "epm-eb-formplugin", i + 1);
                        List<PropertyObj> dimPropertys = pasteInfo.getDimPropertys() == null ? new ArrayList<>(10) : pasteInfo.getDimPropertys();
                        // The quick-add flag is taken from the first row and applies to every row
                        // of the list; the deal value comes from the row itself.
                        if (floatPasteInfo.isQuickAddNew() && 1 == pasteInfo.getDeal()) {
                            //校验-名称是否超过限制
                            if (pasteInfo.getPasteValue() != null) {
                                // The limit is the metadata length of the name field on the member
                                // tree entity for this row's dimension.
                                int nameLength = MetaUtils.getMetaLength(SysDimensionEnum.getMemberTreemodelByNumber(pasteInfo.getDimNumber()), "name");
                                if (nameLength < pasteInfo.getPasteValue().length()) {
                                    Map<String, Set<String>> cellErrorMap = totalCheckResult.computeIfAbsent(tabName, v -> new LinkedHashMap<>(16));
                                    Set<String> strings = cellErrorMap.computeIfAbsent(indexRow, v -> new LinkedHashSet<>(16));
                                    strings.add(ResManager.loadResFormat("名称长度超长，不能大于%1$s。", "FloatPasteCheckPlugin_12",
                                            "epm-eb-formplugin", nameLength));
                                }
                                if (nameUniqueBoolean) {
                                    // Earlier rows with the same pasted name are looked up here.
                                    // Only those with a different number raise an error, so rows
                                    // that share both name and number, as fillEntryData generates
                                    // them, pass this check.
                                    List<FloatPasteInfo> sameNameFloatPasteInfoList = nameMap.get(pasteInfo.getPasteValue());
                                    if (CollectionUtils.isNotEmpty(sameNameFloatPasteInfoList)) {
                                        // 名称相同，但是编码不同
                                        List<FloatPasteInfo> sameNameAndNumberFloatPasteInfoList = sameNameFloatPasteInfoList.stream()
                                                .filter(item -> !item.getNumber().equals(pasteInfo.getNumber()))
                                                .collect(Collectors.toList());
                                        if (CollectionUtils.isNotEmpty(sameNameAndNumberFloatPasteInfoList)) {
                                            Map<String, Set<String>> cellErrorMap = totalCheckResult.computeIfAbsent(tabName, v -> new LinkedHashMap<>(16));
                                            Set<String> strings = cellErrorMap.computeIfAbsent(indexRow, v -> new LinkedHashSet<>(16));
                                            strings.add(ResManager.loadKDString("存在相同的名称", "FloatPasteCheckPlugin_22", "epm-eb-formplugin"));
                                        }
                                    }

                                    // The current row is registered after the comparison, so each
                                    // row is compared only with earlier rows. The first row of a
                                    // clashing pair gets no error and the later rows do.
                                    List<FloatPasteInfo> floatPasteInfoList = nameMap.computeIfAbsent(pasteInfo.getPasteValue(), item -> new ArrayList<>(16));

                                    floatPasteInfoList.add(pasteInfo);
                                }
                            }

                            //校验-编码不能为空
                            if (org.apache.commons.lang3.StringUtils.isBlank(pasteInfo.getNumber())) {
                                Map<String, Set<String>> cellErrorMap = totalCheckResult.computeIfAbsent(tabName, v -> new LinkedHashMap<>(16));
                                Set<String> strings = cellErrorMap.computeIfAbsent(indexRow, v -> new LinkedHashSet<>(16));
                                strings.add(ResManager.loadKDString("编码不能为空", "FloatPasteCheckPlugin_23",
                                        "epm-eb-formplugin"));
                            }

                            //校验-必填属性是否未设置成员
                            for (int j = 1; j <= dimPropertys.size(); j++) {
                                PropertyObj propertyObj = dimPropertys.get(j - 1);
                                // A required property passes only if it has exactly one value
                                // entry and that entry has a non-null id. An empty list or two
                                // values both fail.
                                if (propertyObj.isAddMustInput() &&
                                        (CollectionUtils.isEmpty(propertyObj.getPropertyValueEntries())
                                                || propertyObj.getPropertyValueEntries().size() != 1
                                                || IDUtils.isNull(propertyObj.getPropertyValueEntries().get(0).getId()))) {
                                    Map<String, Set<String>> cellErrorMap = totalCheckResult.computeIfAbsent(tabName, v -> new LinkedHashMap<>(16));
                                    Set<String> strings = cellErrorMap.computeIfAbsent(indexRow, v -> new LinkedHashSet<>(16));
                                    strings.add(ResManager.loadResFormat("未设置“%1”成员", "FloatPasteCheckPlugin_14", "epm-eb-formplugin", propertyObj.getName()));
                                }
                            }
                        } else if (2 == pasteInfo.getDeal() && (StringUtils.isEmpty(pasteInfo.getNumber()) || IDUtils.isNull(pasteInfo.getSelectedId()))) {
                            Map<String,Set<String>> cellErrorMap = totalCheckResult.computeIfAbsent(tabName, v -> new LinkedHashMap<>(16));
                            Set<String> strings = cellErrorMap.computeIfAbsent(indexRow, v -> new LinkedHashSet<>(16));
                            strings.add(ResManager.loadKDString("未设置“选择已存在成员”。", "FloatPasteCheckPlugin_15", "epm-eb-formplugin"));
                        }
                    }
                }
            }
        }
    }

    /**
     * The grid is cleared first, so an empty or null list leaves an empty grid. Combo items and
     * attribute counts are built before filling, because setAttributeVisible and refreshEnable
     * read the page-cache keys that buildAttributeComboItems writes.
     */
    private void refreshPasteEntry(List<FloatPasteInfo> floatPasteInfos) {
        this.getModel().deleteEntryData("entryentity");
        if (CollectionUtils.isNotEmpty(floatPasteInfos)) {
            this.buildAttributeComboItems(floatPasteInfos);
            this.refreshDealComboItems(floatPasteInfos.get(0));
            this.fillEntryData(floatPasteInfos);
            this.setAttributeVisible();
            this.refreshEnable(floatPasteInfos);
        }
    }

    /**
     * Option 1 is offered only for dimensions that are not system presets, allow quick adding and
     * have a parent number. Options 2 and 3 are always offered. The combo values "1", "2" and "3"
     * match the integer deal codes stored in FloatPasteInfo.
     */
    private void refreshDealComboItems(FloatPasteInfo pasteInfo) {
        String dimNumber = pasteInfo.getDimNumber();
        SysDimensionEnum enumByNumber = SysDimensionEnum.getEnumByNumber(dimNumber);
        // 预置维度不提供自动新增
        boolean isSysPreset = enumByNumber != null;
        ComboEdit deal = this.getControl("deal");
        List<ComboItem> items = new ArrayList<>(3);
        if (!isSysPreset && pasteInfo.isQuickAddNew() && StringUtils.isNotEmpty(pasteInfo.getParentNumber())) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("自动新增成员并填充",
                    "FloatPasteCheckPlugin_16", "epm-eb-formplugin")), String.valueOf(1)));
        }
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("选择已有成员并填充",
                "FloatPasteCheckPlugin_17", "epm-eb-formplugin")), String.valueOf(2)));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不新增也不填充",
                "FloatPasteCheckPlugin_18", "epm-eb-formplugin")),String.valueOf(3)));
        deal.setComboItems(items);
        deal.setComboInputable(true);
    }

    /**
     * Shows for each attribute kind as many columns as the current tab uses, based on the counts
     * cached by buildAttributeComboItems.
     */
    private void setAttributeVisible(){
        setAttributeVisibleById(ATTRIBUTE_NUM,ATTRIBUTE);
        setAttributeVisibleById(ATTRIBUTE_TEXT_NUM,ATTRIBUTE_TEXT);
        setAttributeVisibleById(ATTRIBUTE_DATE_NUM,ATTRIBUTE_DATE);
    }

    /**
     * Each kind has ten fixed columns with suffixes 1 to 10. With a cached count of 3, columns 1
     * to 3 are shown and 4 to 10 are hidden. A missing count hides all ten.
     */
    private void setAttributeVisibleById(String attributeNum,String attribute){
        String s = this.getPageCache().get(attributeNum);
        int num = 0;
        if (StringUtils.isNotEmpty(s)) {
            num = Integer.parseInt(s);
        }
        for (int j = 0; j < 10; j++) {
            this.getView().setVisible(j < num, new String[]{attribute + (j+1)});
        }
    }

    /**
     * Sets per-row editability from each row's deal. The number is editable only for deal 1.
     * Attribute columns are editable only for deal 1, and the selectexist field only for deal 2;
     * deal 3 disables both. When no attribute columns are cached, this method leaves selectexist
     * as it is.
     */
    private void refreshEnable(List<FloatPasteInfo> floatPasteInfos){
        for (int i = 0; i < floatPasteInfos.size(); i++) {
            FloatPasteInfo floatPasteInfo = floatPasteInfos.get(i);
            int deal = floatPasteInfo.getDeal();
            this.getView().setEnable(Boolean.valueOf(1 == deal), i, new String[]{"pastnumber"});

            if (StringUtils.isNotEmpty(this.getPageCache().get(CACHHE_ATTRIBUTE))) {
                if (2 == deal) {
                    this.getView().setEnable(Boolean.valueOf(false), i, this.getPageCache().get(CACHHE_ATTRIBUTE).split(","));
                    this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"selectexist"});
                } else if (1 == deal) {
                    this.getView().setEnable(Boolean.valueOf(true), i, this.getPageCache().get(CACHHE_ATTRIBUTE).split(","));
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"selectexist"});
                }else {
                    this.getView().setEnable(Boolean.valueOf(false), i, this.getPageCache().get(CACHHE_ATTRIBUTE).split(","));
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"selectexist"});
                }
            }
        }
    }

    /**
     * Fills one grid row per FloatPasteInfo in list order and fills in member numbers. Rows with a
     * selected member show that member's number. Other rows reuse a number already generated for
     * the same pasted name, or get a new number under their parent. The generated numbers are also
     * written into the FloatPasteInfo objects.
     */
    private void fillEntryData(List<FloatPasteInfo> floatPasteInfos) {
        // Rows are created in bulk between beginInit and endInit, so the model treats this as
        // initialization and not as a series of user edits.
        this.getModel().beginInit();
        int[] ints = this.getModel().batchCreateNewEntryRow("entryentity", floatPasteInfos.size());
        this.getModel().endInit();
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        // Both values are computed at most once, on the first row that needs a generated number,
        // and are then shared by every later row.
        Recorder<Integer> maxnum = null;
        Boolean haveCodeNumberBoolean = null;
        // Parent member trees are loaded once per parent id and reused for sibling rows.
        Map<Long,DynamicObject> dynamicObjectMap = new HashMap<>(1);
        // Maps a pasted name to the number generated for it. For example, two rows pasting "A"
        // both get the same number, so validEntryData does not report them as duplicate names.
        Map<String,String> nameNumberMap = new HashMap<>(16);
        for (int i = 0; i < ints.length; i++) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entryentity", i);
            if (rowEntity != null) {
                FloatPasteInfo floatPasteInfo = floatPasteInfos.get(i);
                rowEntity.set("cell", floatPasteInfo.getPosition());
                //粘贴值
                rowEntity.set("pastvalue", floatPasteInfo.getPasteValue());
                Long selectedIdLong = floatPasteInfo.getSelectedId();
                if (ObjUtils.notNullOrZero(selectedIdLong)) {
                    Member member = modelCacheHelper.getMember(floatPasteInfo.getDimNumber(), floatPasteInfo.getViewId(), floatPasteInfo.getSelectedId());
                    rowEntity.set("pastnumber", member.getNumber());
                } else {
                    // 相同名称已生成过编码则沿用，否则生成新编码
                    String numberString = nameNumberMap.get(floatPasteInfo.getPasteValue());
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(numberString)) {
                        floatPasteInfo.setNumber(numberString);
                        rowEntity.set("pastnumber", numberString);
                    } else if (StringUtils.isNotEmpty(floatPasteInfo.getParentNumber())) {
                        // 需要生成编码
                        if (maxnum == null) {
                            maxnum = new Recorder<>(0);
                            PasteCheckUtils.getMaxDimMemNumber(floatPasteInfos, maxnum, modelCacheHelper);
                        }
                        Member parentMember = modelCacheHelper.getMember(floatPasteInfo.getDimNumber(), floatPasteInfo.getViewId(), floatPasteInfo.getParentNumber());
                        DynamicObject parent = dynamicObjectMap.get(parentMember.getId());
                        if (parent == null) {
                            parent = BusinessDataServiceHelper.loadSingle(parentMember.getId(), "epm_userdefinedmembertree");
                            dynamicObjectMap.put(parentMember.getId(), parent);
                        }
                        // Whether a coding rule applies is decided from the first parent loaded
                        // and reused for all rows, even when rows have different parents.
                        if (haveCodeNumberBoolean == null) {
                            haveCodeNumberBoolean = haveCodeNumberBoolean(modelCacheHelper, parent, floatPasteInfo);
                        }
                        floatPasteInfo.setNumber(createNumberString(modelCacheHelper,maxnum, parent, floatPasteInfo, haveCodeNumberBoolean));
                        rowEntity.set("pastnumber", floatPasteInfo.getNumber());
                        // 名称相同的生成相同编码
                        nameNumberMap.put(floatPasteInfo.getPasteValue(), floatPasteInfo.getNumber());
                    }
                }
                //校验结果
                rowEntity.set("result", floatPasteInfo.getCheckResult());
                //处理
                rowEntity.set("deal", floatPasteInfo.getDeal());
                // The selectexist cell shows "name number" only for a deal 2 row that already has
                // a number. In every other case the cell is disabled.
                if (2 == floatPasteInfo.getDeal() && StringUtils.isNotEmpty(floatPasteInfo.getNumber())) {
                    rowEntity.set("selectexist", floatPasteInfo.getName() + " " + floatPasteInfo.getNumber());
                } else {
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"selectexist"});
                }
                //上层成员
                rowEntity.set("parent", floatPasteInfo.getParentNumber());
                //属性
                Member member = modelCacheHelper.getMember(floatPasteInfo.getDimNumber(), floatPasteInfo.getViewId(), floatPasteInfo.getSelectedId());
                this.setAttributeDefaultValue(member, i, floatPasteInfo);

            }
        }
        // The running maximum is kept so that a later switch to deal 1 in propertyChanged
        // continues from it and does not scan again.
        if (maxnum != null) {
            this.getPageCache().put("maxnum", maxnum.getRecord().toString());
        }
        this.getView().updateView("entryentity");
        // Enablement is set again from the cached list of the current tab, after the per-cell
        // settings made above.
        this.refreshEnable(this.getPasteInfos());
    }

    /**
     * True when the dimension's coding rule yields a non-blank number for this parent. This
     * decides whether createNumberString tries the rule first.
     */
    private boolean haveCodeNumberBoolean(IModelCacheHelper modelCacheHelper, DynamicObject parent, FloatPasteInfo floatPasteInfo) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(DimMemberNumberUtil.getCodeNumber(modelCacheHelper, floatPasteInfo.getDimNumber(), parent, false));
    }

    /**
     * Always tries the coding rule first. propertyChanged uses this overload when a single row is
     * switched to deal 1.
     */
    private String createNumberString(IModelCacheHelper modelCacheHelper, Recorder<Integer> maxnum, DynamicObject parent, FloatPasteInfo floatPasteInfo) {
        return createNumberString(modelCacheHelper, maxnum, parent, floatPasteInfo, true);
    }

    /**
     * Tries up to 10000 candidates. Each pass takes the rule's number when rules are enabled; if
     * that number is empty, it builds one from the dimension's short number and maxnum. The loop
     * stops at the first candidate whose shownumber is not yet used in that dimension's member
     * tree. If every pass finds a clash, the last candidate is returned.
     */
    private String createNumberString(IModelCacheHelper modelCacheHelper, Recorder<Integer> maxnum, DynamicObject parent, FloatPasteInfo floatPasteInfo, boolean haveCodeNumberBoolean) {
        Member parentMember = modelCacheHelper.getMember(floatPasteInfo.getDimNumber(), floatPasteInfo.getViewId(), floatPasteInfo.getParentNumber());
        String number = null;
        for (int count = 0; count < 10000; count++) {
            number = null;
            // 如果有生成的编号的规则，那么先按规则走
            if (haveCodeNumberBoolean) {
                number = DimMemberNumberUtil.getCodeNumber(modelCacheHelper, floatPasteInfo.getDimNumber(), parent, false);
            }
            if (StringUtils.isEmpty(number)) {
                // 按维度简码和最大编码生成
                number = PasteCheckUtils.getNumberByShortNumber(parentMember.getDimension().getShortNumber(), maxnum, parentMember.getDimension().getId(), floatPasteInfo.getDimNumber());
            }
            // 校验是生成的编码是否重复
            String memtree = SysDimensionEnum.getMemberTreemodelByNumber(floatPasteInfo.getDimNumber());
            // Uniqueness is checked against all members of the parent's dimension, not only the
            // children of this parent.
            QFilter qFilter01 = new QFilter("dimension", "=", parentMember.getDimension().getId());
            QFilter qFilter02 = new QFilter("shownumber", "=", number);
            if (!QueryServiceHelper.exists(memtree, new QFilter[]{qFilter01, qFilter02})) {
                break;
            }

        }

        return number;
    }

    /**
     * Fills the list-type attribute columns attribute1..N of grid row i, where untyped properties
     * count as list type. Each column is cleared first. With a member and a default map, the value
     * is defaultProp[member number][property number]. Otherwise it is the id of the property's
     * single value entry, if it has exactly one. Text and date columns are not set here.
     */
    private void setAttributeDefaultValue(Member member, int i, FloatPasteInfo floatPasteInfo) {
        Map<String, Map<String, String>> defaultProp = floatPasteInfo.getDefaultProp();
        List<PropertyObj> dimPropertys = floatPasteInfo.getDimPropertys() == null ? new ArrayList<>(10) : floatPasteInfo.getDimPropertys();
        List<PropertyObj> propertyObjs = dimPropertys.stream().filter(x -> PropertyEnum.LIST.getType().equals(x.getType())
                || StringUtils.isEmpty(x.getType())).collect(Collectors.toList());
        // Setting values inside beginInit and endInit marks them as initialization of row i and
        // not as user edits.
        this.getModel().beginInit();
        for (int j = 1; j <= propertyObjs.size(); j++) {
            this.getModel().setValue(ATTRIBUTE + j, null, i);
            PropertyObj propertyObj = propertyObjs.get(j - 1);
            String number = propertyObj.getNumber();
            if (member != null && defaultProp != null) {
                Map<String, String> propMap = defaultProp.get(member.getNumber());
                if (propMap != null) {
                    String propertyValueNumber = propMap.get(number);
                    if (StringUtils.isNotEmpty(propertyValueNumber)) {
                        this.getModel().setValue(ATTRIBUTE + j, propertyValueNumber, i);
                    }
                }
            } else {
                List<PropertyMemObj> propertyValueEntries = propertyObj.getPropertyValueEntries();
                if (CollectionUtils.isNotEmpty(propertyValueEntries) && propertyValueEntries.size() == 1 && IDUtils.isNotNull(propertyValueEntries.get(0).getId())) {
                    this.getModel().setValue(ATTRIBUTE + j, propertyValueEntries.get(0).getId(), i);
                }
            }
        }
        this.getModel().endInit();
        // The entry grid is refreshed so the client shows the values set above.
        this.getView().updateView("entryentity");
    }

    /**
     * Builds the tab control at runtime, one page for each non-empty list, keyed by the
     * lower-cased map key and named from the dimension and its properties. The first map entry
     * becomes the current tab even if its list is empty. A null or empty map builds nothing.
     */
    private void initTabap(Map<String, List<FloatPasteInfo>> floatPasteInfoMap) {
        if (floatPasteInfoMap == null || floatPasteInfoMap.size() == 0) {
            return;
        }
        // The control metadata is built here and pushed to the client below with
        // updateControlMetadata, replacing the form's own "tabap" layout.
        TabAp tabap = new TabAp();
        tabap.setKey("tabap");
        tabap.setName(new LocaleString("tabap"));
        tabap.setGrow(0);
        List<String> keys = new ArrayList<>(10);
        //默认打开第一个tabPage
        Map.Entry<String, List<FloatPasteInfo>> listEntry = floatPasteInfoMap.entrySet().iterator().next();
        // Keys are lower-cased to match the keys that getPasteInfoMap stores, so later cache
        // lookups by currentTabKey find the list.
        String tabKey = listEntry.getKey().toLowerCase(Locale.ROOT);
        this.getPageCache().put("currentTabKey", tabKey);
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        for (Map.Entry<String, List<FloatPasteInfo>> entry : floatPasteInfoMap.entrySet()) {
            String key = entry.getKey();
            List<FloatPasteInfo> value = entry.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            FloatPasteInfo next = value.get(0);
            keys.add(key.toLowerCase(Locale.ROOT));
            String dimensionNumber = next.getDimNumber();
            Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey(key.toLowerCase(Locale.ROOT));
            List<PropertyObj> dimPropertys = next.getDimPropertys() == null ? new ArrayList<>(10) : next.getDimPropertys();
            StringBuilder stringBuilder = new StringBuilder(dimension.getName());
            stringBuilder.append("_");
            if (CollectionUtils.isNotEmpty(dimPropertys)) {
                for (PropertyObj dimProperty : dimPropertys) {
                    stringBuilder.append(dimProperty.getName()).append("_");
                }
            }
            tabPageAp.setName(new LocaleString(stringBuilder.substring(0, stringBuilder.length() - 1)));
            tabap.getItems().add(tabPageAp);
        }
        Map<String, Object> features = tabap.createControl();
        //配置过渡
        Map<String, Object> busyTips = new HashMap<>(1);
        // Only a zh_CN busy tip is supplied.
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍候。", "", ""));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata("tabap", features);
        //不允许关闭
        Map<String, Object> closeMap = new HashMap<>(1);
        closeMap.put("closable",false);
        // Each page is marked as not closable individually, using the same lower-cased keys as the
        // pages.
        keys.forEach(key->{
            this.getView().updateControlMetadata(key,closeMap);
        });
        Tab modelTab = (Tab)this.getView().getControl("tabap");
        modelTab.activeTab(tabKey);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }


    /**
     * Sets up attribute columns from the first row's properties. List or untyped properties go to
     * attributeN combos filled with the property's values, with the id as the value and the name
     * as the label. Text properties go to textattributeN and date properties to dateattributeN, up
     * to ten of each; extra properties are skipped. For example, [list Color, text Note, list
     * Size] gives counts 2, 1 and 0 and a cached key list "attribute1,textattribute1,attribute2".
     */
    private void buildAttributeComboItems(List<FloatPasteInfo> floatPasteInfos) {
        FloatPasteInfo floatPaste = floatPasteInfos.get(0);
        List<PropertyObj> areaPro = floatPaste.getDimPropertys() == null ? new ArrayList<>(10) : floatPaste.getDimPropertys();
        // Old counts and the key list are removed first, so a tab without properties leaves no
        // columns from the previously shown tab.
        this.getPageCache().remove(ATTRIBUTE_NUM);
        this.getPageCache().remove(CACHHE_ATTRIBUTE);
        this.getPageCache().remove(ATTRIBUTE_TEXT_NUM);
        this.getPageCache().remove(ATTRIBUTE_DATE_NUM);
        // With no properties the removed counts stay absent, so all attribute columns are hidden
        // and refreshEnable skips attribute handling.
        if (areaPro == null || areaPro.size() <= 0) {
            return;
        }
        int i = 1, j = 1, k = 1;
        StringBuilder sb = new StringBuilder();
        for (PropertyObj propertyObj : areaPro) {
            if (PropertyEnum.LIST.getType().equals(propertyObj.getType())|| StringUtils.isEmpty(propertyObj.getType())) {
                if(i > 10) continue;
                DynamicObjectCollection dynamicObjects = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertyValuie(propertyObj.getId(), "id,number,name");
                ComboEdit control = (ComboEdit)getControl(ATTRIBUTE + i);
                control.setCaption(new LocaleString(propertyObj.getName()));
                sb.append(ATTRIBUTE).append(i).append(",");
                i++;
                if(CollectionUtils.isNotEmpty(dynamicObjects)){
                    List<ComboItem> items = new ArrayList<>(dynamicObjects.size());
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        items.add(new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("id")));
                    }
                    control.setComboItems(items);
                    control.setComboInputable(true);
                }
            } else if (PropertyEnum.TEXT.getType().equals(propertyObj.getType())) {
                if(j > 10) continue;
                TextEdit control = (TextEdit)getControl(ATTRIBUTE_TEXT + j);
                control.setCaption(new LocaleString(propertyObj.getName()));
                sb.append(ATTRIBUTE_TEXT).append(j).append(",");
                j++;
            } else if (PropertyEnum.DATE.getType().equals(propertyObj.getType())) {
                if(k > 10) continue;
                DateEdit control = (DateEdit)getControl(ATTRIBUTE_DATE + k);
                control.setCaption(new LocaleString(propertyObj.getName()));
                sb.append(ATTRIBUTE_DATE).append(k).append(",");
                k++;
            }
        }
        this.getPageCache().put(ATTRIBUTE_NUM,String.valueOf(i - 1));
        this.getPageCache().put(ATTRIBUTE_TEXT_NUM,String.valueOf(j - 1));
        this.getPageCache().put(ATTRIBUTE_DATE_NUM,String.valueOf(k - 1));
        // The key list is stored without its trailing comma and is written only when at least one
        // column was used.
        if(StringUtils.isNotEmpty(sb.toString())){
            this.getPageCache().put(CACHHE_ATTRIBUTE,sb.substring(0,sb.length() - 1));
        }
    }

    /**
     * Every close, including btn_cancel, is cancelled and turned into a Yes/No question until the
     * "closed" flag is set. confirmCallBack sets the flag and closes again, and this time the
     * close goes through.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if(this.getPageCache().get("closed") == null) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
                    "close", this);
            getView().showConfirm(ResManager.loadKDString("取消将不会对这些单元格做任何处理，是否确认取消？", "FloatPasteCheckPlugin_0", "epm-eb-formplugin"),
                    MessageBoxOptions.YesNo, confirmCallBackListener);
            e.setCancel(true);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        // Only a Yes on the "close" confirmation closes the page. No keeps it open.
        if("close".equals(key)&& MessageBoxResult.Yes == evt.getResult()){
            this.getPageCache().put("closed", "true");
            this.getView().close();
        }
    }

    @Override
    public void click(EventObject evt) {
        try{
            super.click(evt);
            Control control = (Control)evt.getSource();
            String key = control.getKey();
            switch (key){
                case "btn_cancel": {
                    this.getView().close();
                    return;
                }
                case "btn_ok": {
                    // OK flow: load the edited rows, run the main and sub model check, merge any
                    // stored check results with the validation of every tab, and show the errors
                    // if any. Otherwise create the new members and return the rows to the parent.
                    Map<String, List<FloatPasteInfo>> pasteInfoMap = this.getPasteInfoMap(true);
                    PasteCheckUtils.getInstance().mainSubModelCheck(pasteInfoMap, this.getModelCacheHelper());
                    String result = this.getPageCache().get("validEntryResult");
                    Map<String,Map<String,Set<String>>> totalCheckResult = new HashMap<>(16);
                    if (StringUtils.isNotEmpty(result)) {
                        totalCheckResult =  (Map<String,Map<String,Set<String>>>) ObjectSerialUtil.deSerializedBytes(result);
                    }
                    for (Map.Entry<String, List<FloatPasteInfo>> entry : pasteInfoMap.entrySet()) {
                        List<FloatPasteInfo> value = entry.getValue();
                        this.validEntryData(value, totalCheckResult, this.getModelCacheHelper());
                    }
                    //编码存在时校验层结果输出
                    if (totalCheckResult.size() > 0) {
                        String message = PasteCheckUtils.getInstance().buildMessage(totalCheckResult);
                        if(StringUtils.isNotEmpty(message)){
                             this.getView().showMessage("", message, MessageTypes.Default);
                            return;
                        }
                    }else{
                        this.getPageCache().remove("validEntryResult");
                    }
                    // A null result means creation stopped with a message or alert already shown,
                    // so the page stays open for corrections.
                    String pasteInfos = this.checkAddNewDimnums();
                    if (pasteInfos != null) {
                        this.getView().returnDataToParent(pasteInfos);
                        // The flag is set before closing so beforeClosed does not ask for
                        // confirmation again.
                        this.getPageCache().put("closed", "true");
                        this.getView().close();
                    }
                    return;
                }
                case "selectexist": {
                    // The row comes from the last row click. The F7 opens only for an in-range row
                    // whose deal is 2. The selection is handled in closedCallBack, which reacts to
                    // the "cellF7" action id.
                    String currentIndexRow = this.getPageCache().get("currentIndexRow");
                    if (currentIndexRow != null) {
                        int row = Integer.parseInt(currentIndexRow);
                        if (row < 0 || this.getPasteInfos() == null || row >= this.getPasteInfos().size()) {
                            return;
                        }
                        FloatPasteInfo floatPasteInfo = this.getPasteInfos().get(row);
                        if (floatPasteInfo.getDeal() == 2) {
                            // The row's cell position is turned into a point, with x as the column
                            // and y as the row, to find the report area the cell belongs to.
                            Point point = ExcelUtils.pos2Point(floatPasteInfo.getPosition());
                            AreaInfo areaInfo = this.getEbSpreadManager().getAreaInfoByRowCol(point.y, point.x);
                            // The pasted value and the current selection are passed to the F7
                            // through this view's page cache.
                            this.getView().getPageCache().put("pasteValue", floatPasteInfo.getPasteValue());
                            this.getView().getPageCache().put("selectedId", floatPasteInfo.getSelectedId() == null ? null : floatPasteInfo.getSelectedId() + "");
                            this.getFixReportProcess().openF7Form(areaInfo, false, this.getView());
                        }
                    }
                    return;
                }
                // Any other clicked key is unexpected. The resulting exception is reported through
                // dealException below.
                default:
                    throw new IllegalStateException("Unexpected value: " + key);
            }
        }catch (Exception e){
            if (e instanceof KDBizException) {
                throw new KDBizException(e.getMessage());
            }
            CommonServiceHelper.dealException(this.getView(), "FloatPasteCheckPlugin.click", e);
        }

    }

    /**
     * Read once from the "modelid" custom parameter and then kept in the field.
     */
    @Override
    public Long getModelId() {
        if (modelId == null) {
            modelId = (Long) getView().getFormShowParameter().getCustomParam("modelid");
        }
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }


    /**
     * Works on a fresh deserialized copy of the rows, so removals here do not change the cached
     * map. Skipped rows and emptied tabs are dropped. Deal 1 rows are grouped per tab and
     * deduplicated by "pasted name_number", where the first row wins, so two rows "A" with number
     * N create one member. Returns the serialized remaining rows of all tabs, or null when
     * creation stops.
     */
    private String checkAddNewDimnums() {
        Map<String, List<FloatPasteInfo>> pasteInfoMap = this.getPasteInfoMap(true);
        Map<String,Map<String, FloatPasteInfo>> needToSaveDataMap = new LinkedHashMap<>(16);
        IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
        Iterator<Map.Entry<String, List<FloatPasteInfo>>> iterator = pasteInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<FloatPasteInfo>> next = iterator.next();
            List<FloatPasteInfo> value = next.getValue();
            // 删除不做处理的
            value.removeIf(floatPasteInfo -> 3 == floatPasteInfo.getDeal());
            if (CollectionUtils.isEmpty(value)) {
                // 如果已经没有可以处理的了，把这个维度也删掉
                iterator.remove();
            }
            // For a tab that was just removed, the list is empty, so this loop adds nothing.
            for (FloatPasteInfo pasteInfo : value) {
                if (1 == pasteInfo.getDeal()) {
                    Map<String, FloatPasteInfo> map = needToSaveDataMap.computeIfAbsent(next.getKey(), v -> new LinkedHashMap<>(10));
                    map.putIfAbsent(pasteInfo.getPasteValue() + "_"+ pasteInfo.getNumber(), pasteInfo);
                }

            }
        }

        for (Map.Entry<String, Map<String, FloatPasteInfo>> stringListEntry : needToSaveDataMap.entrySet()) {
            try {
                // 逐个维度新增成员，校验不通过时提示结果
                List<FloatPasteInfo> floatPasteInfoList = new ArrayList<>(stringListEntry.getValue().values());
                // Members are created one tab at a time, with 50 passed as the last argument. A
                // null result stops everything and returns null.
                Pair<Boolean, List<Pair<DimensionViewMember, String>>> booleanListPair = PasteCheckUtils.getInstance().newDimMember(floatPasteInfoList, modelCacheHelper, this.getView(), this, Integer.valueOf(50));
                if (booleanListPair == null) {
                    return null;
                }
                // On success the property values of the created rows are saved for the model, and
                // the next tab is processed.
                if (Boolean.TRUE.equals(booleanListPair.getLeft())) {
                    PasteCheckUtils.getInstance().insertAttribute(
                            floatPasteInfoList,
                            modelCacheHelper.getModelobj().getId());
                    continue;
                }
                List<Pair<DimensionViewMember, String>> pairList = booleanListPair.getRight();
                // A failed result with no detail pairs is treated like success without saving
                // attributes, and the next tab is processed.
                if (!org.apache.commons.collections4.CollectionUtils.isNotEmpty(pairList)) {
                    continue;
                }
                String messageString = pairList.stream().map(item -> {
                    DimensionViewMember dimensionViewMember = item.getLeft();
                    return dimensionViewMember.getName() + "(" + dimensionViewMember.getNumber() + ")\n" + item.getRight();
                }).collect(Collectors.joining("\n\n"));
                String titleString = ResManager.loadKDString("校验结果：", "FloatPasteCheckPlugin_20", "epm-eb-formplugin");
                // A single failing member becomes an exception with the title. The catch below
                // logs it and rethrows it as a KDBizException with the same text. Several failures
                // are shown together in a dynamic alert instead.
                if (pairList.size() == 1) {
                    throw new KDBizException(titleString + "\n" + messageString);
                }
                DynamicAlertPojo dynamicAlertPojo = new DynamicAlertPojo();
                dynamicAlertPojo.setOperationTypeString("know");
                String pageTitleString = ResManager.loadKDString("校验结果", "FloatPasteCheckPlugin_21", "epm-eb-formplugin");
                dynamicAlertPojo.setPageTitleString(pageTitleString);
                dynamicAlertPojo.setTitleString(pageTitleString);
                dynamicAlertPojo.setMessageString(messageString);
                DynamicAlertUtils.openDynamicAlert(this.getView(), dynamicAlertPojo);
                return null;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
        // The returned list holds the deal 1 and deal 2 rows of all tabs, in map order.
        List<FloatPasteInfo> floatPasteInfos = new ArrayList<>(10);
        for (List<FloatPasteInfo> value : pasteInfoMap.values()) {
            floatPasteInfos.addAll(value);
        }
        return ObjectSerialUtil.toByteSerialized(floatPasteInfos);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // Stored as a string for the selectexist button, which parses it back and checks its
        // range.
        this.getPageCache().put("currentIndexRow", String.valueOf(row));
    }

    /**
     * Reacts to the first change in the change set only and keeps the current tab's cached rows in
     * step with the grid. A row index past the end of the list is ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int entryrow = e.getChangeSet()[0].getRowIndex();
        String valueStr = String.valueOf(newValue);
        List<FloatPasteInfo> floatPasteInfoList = this.getPasteInfos();
        if (entryrow >= floatPasteInfoList.size()) {
            return;
        }
        FloatPasteInfo floatPasteInfo = floatPasteInfoList.get(entryrow);
        // A typed number is stored as given and cached at once. This branch also runs when other
        // branches set pastnumber through the model.
        if ("pastnumber".equals(key)) {
            // 编码直接放入到当前tab的pasteInfo中
            floatPasteInfo.setNumber(valueStr);
            this.cachePasteInfos(floatPasteInfo, entryrow);
            return;
        }
        if (floatPasteInfo == null) {
            return;
        }
        if ("deal".equals(key)) {
            // 清空上一次的校验结果
            this.getPageCache().remove("checkresult");
            int deal = Integer.parseInt(valueStr);
            // 清空属性值
            this.clearAttributeValue(entryrow);
            // The row is read again from the page cache after clearing, so the following changes
            // start from the cached state.
            floatPasteInfo = this.getPasteInfos().get(entryrow);
            this.getView().setEnable(Boolean.valueOf(2 == deal), entryrow, new String[]{"selectexist"});
            floatPasteInfo.setDeal(deal);
            // Any deal other than 2 drops the chosen member and its number, so a later switch back
            // to 2 starts without a selection.
            if (2 != deal) {
                // 不是选择已有成员，清空已选择的id和编码
                floatPasteInfo.setNumber(null);
                floatPasteInfo.setSelectedId(null);
                this.getModel().setValue("selectexist", "", entryrow);
            }

            // Deal 1 generates a number from the cached running maximum, or computes one if none
            // is cached. The maximum is stored again so the next deal 1 row continues after this
            // one.
            if (1 == deal) {
                // 需要新增，把num，放到分录和floatPasteInfo中
                IModelCacheHelper modelCacheHelper = this.getModelCacheHelper();
                String maxnumString = this.getPageCache().get("maxnum");
                Recorder<Integer> maxnum;
                if (org.apache.commons.lang3.StringUtils.isNotBlank(maxnumString)) {
                    maxnum = new Recorder<>(Integer.parseInt(maxnumString));
                } else {
                    maxnum = new Recorder<>(0);
                    PasteCheckUtils.getMaxDimMemNumber(floatPasteInfoList, maxnum, modelCacheHelper);
                }
                Member parentMember = modelCacheHelper.getMember(floatPasteInfo.getDimNumber(), floatPasteInfo.getViewId(), floatPasteInfo.getParentNumber());
                DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentMember.getId(), "epm_userdefinedmembertree");
                floatPasteInfo.setNumber(createNumberString(modelCacheHelper, maxnum, parent, floatPasteInfo));
                this.getModel().setValue("pastnumber", floatPasteInfo.getNumber(), entryrow);
                this.getPageCache().put("maxnum", maxnum.getRecord().toString());
            }
            // Deal 2 and deal 3 clear the number cell. For deal 2, the number is filled in again
            // when a member is chosen in the F7.
            if (2 == deal) {
                this.getModel().setValue("pastnumber", "", entryrow);
            }
            if (3 == deal) {
                this.getModel().setValue("pastnumber", "", entryrow);
            }

            this.cachePasteInfos(floatPasteInfo, entryrow);
            this.refreshEnable(this.getPasteInfos());
        } else if ("selectexist".equals(key)) {
            // Only clearing the F7 is handled here. A chosen member arrives through closedCallBack
            // instead.
            if (newValue == null||StringUtils.isEmpty(valueStr)) {
                // 清空了F7，清空已选择的id和相关数据
                floatPasteInfo.setNumber(null);
                floatPasteInfo.setSelectedId(null);
                this.getModel().setValue("pastnumber", "", entryrow);
                //清除属性值
                this. clearAttributeValue(entryrow);
                this.cachePasteInfos(floatPasteInfo, entryrow);
                this.refreshEnable(this.getPasteInfos());
            }
        } else if(StringUtils.isNotEmpty(key) &&(key.startsWith(ATTRIBUTE) || key.startsWith(ATTRIBUTE_DATE) || key.startsWith(ATTRIBUTE_TEXT))) {
            //属性列
            int sub = -1;
            int index = -1;
            PropertyEnum type = PropertyEnum.LIST;
            if (key.startsWith(ATTRIBUTE)) {
                // The numeric suffix is the 1-based position among properties of the same kind.
                // The loop below turns it into an index in the full property list. For example,
                // with [list, text, list, text], "textattribute2" gives sub 2 and index 3.
                sub = Integer.parseInt(key.substring(ATTRIBUTE.length()));
            } else if (key.startsWith(ATTRIBUTE_DATE)) {
                sub = Integer.parseInt(key.substring(ATTRIBUTE_DATE.length()));
                type = PropertyEnum.DATE;
            } else if (key.startsWith(ATTRIBUTE_TEXT)) {
                sub = Integer.parseInt(key.substring(ATTRIBUTE_TEXT.length()));
                type = PropertyEnum.TEXT;
            }
            List<PropertyObj> dimPropertys = floatPasteInfo.getDimPropertys() == null ? new ArrayList<>(10) : floatPasteInfo.getDimPropertys();
            int typeIndex = 0;
            for (PropertyObj dimProperty : dimPropertys) {
                if (type.getType().equals(dimProperty.getType()) || (StringUtils.isEmpty(dimProperty.getType()) && PropertyEnum.LIST == type)) {
                    typeIndex++;
                }
                index++;
                if (typeIndex > 0 && sub == typeIndex) {
                    break;
                }
            }
            if (index >= 0 && index < dimPropertys.size()) {
                PropertyObj propertyObj = dimPropertys.get(index);
                List<PropertyMemObj> propertyValueEntries = propertyObj.getPropertyValueEntries();
                // Previous values are dropped first. An empty or unparsable input leaves the
                // property with no value entries.
                propertyValueEntries.clear();
                // 这里的属性值只会存在一个
                if (PropertyEnum.LIST == type && IDUtils.isNotNull(IDUtils.toLong(valueStr))) {
                    propertyValueEntries.add(new PropertyMemObj(IDUtils.toLong(valueStr), "", "",10));
                } else if (PropertyEnum.DATE == type && newValue instanceof Date) {
                    String dateStr = simpleDateFormat.format((Date) newValue);
                    // Date and text values get a new global id, with the formatted text as the
                    // value and the id's string as the third field.
                    long id = GlobalIdUtil.genGlobalLongId();
                    propertyValueEntries.add(new PropertyMemObj(id, dateStr, IDUtils.toString(id),10));
                } else if (PropertyEnum.TEXT == type && StringUtils.isNotEmpty(valueStr)) {
                    long id = GlobalIdUtil.genGlobalLongId();
                    propertyValueEntries.add(new PropertyMemObj(id, valueStr, IDUtils.toString(id),10));
                }
                cachePasteInfos(floatPasteInfo, entryrow);
            }
        }
    }

    /**
     * Sets every attribute column in use on the given row to null. It does nothing when the
     * current tab has no attribute columns.
     */
    private void clearAttributeValue(int entryrow) {
        String attributeKey  = this.getPageCache().get(CACHHE_ATTRIBUTE);
        if (StringUtils.isNotEmpty(attributeKey)) {
            String[] split = attributeKey.split(",");
            for (String itemKey : split) {
                this.getModel().setValue(itemKey, null, entryrow);
            }
        }
    }

    /**
     * Applies an F7 selection to the grid's current row. The first selected key must be a member
     * of the row's dimension and view, or an error is raised. The member's id, number, default
     * attributes and "name number" label are then written to the row and cached.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("cellF7".equals(key)) {
            Object returndata = closedCallBackEvent.getReturnData();
            if (returndata == null) {
                return;
            }
            ListSelectedRowCollection rows = (ListSelectedRowCollection)returndata;
            if (rows.size() == 0) {
                return;
            }
            // The row is taken from the entry grid's state and not from the row recorded by
            // entryRowClick.
            int entryrow = Integer.parseInt(String.valueOf(this.getEntryGrid().getEntryState().get("row")));
            FloatPasteInfo floatPasteInfo = this.getPasteInfos().get(entryrow);
            Long id = Long.valueOf(rows.get(0).getPrimaryKeyValue() + "");
            // 保证选择的成员是存在的
            Member member = this.getModelCacheHelper().getMember(floatPasteInfo.getDimNumber(), floatPasteInfo.getViewId(), id);
            if (member == null) {
                throw new KDBizException(ResManager.loadKDString("所选成员在对应维度中不存在。", "FloatPasteCheckPlugin_5", "epm-eb-formplugin"));
            }
            floatPasteInfo.setSelectedId(id);
            floatPasteInfo.setNumber(member.getNumber());
            //属性赋值
            this.setAttributeDefaultValue(member, entryrow, floatPasteInfo);
            this.getModel().setValue("selectexist", member.getName() + " " + member.getNumber(), entryrow);
            this.getModel().setValue("pastnumber", member.getNumber(),entryrow);
            this.cachePasteInfos(floatPasteInfo, entryrow);
            this.refreshEnable(this.getPasteInfos());
        }
    }


    /**
     * Created once per plugin instance from the "modelid" custom parameter.
     */
    private IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper == null) {
            Long modelid = (Long) this.getView().getFormShowParameter().getCustomParam("modelid");
            modelCacheHelper = ModelCacheContext.getOrCreate(modelid);
        }
        return modelCacheHelper;
    }

    public void setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
    }


    /**
     * Can return null when no list is stored under the current tab key.
     */
    private List<FloatPasteInfo> getPasteInfos() {
        return this.getPasteInfoMap(true).get(this.getCurrentTabKey());
    }

    /**
     * An empty string stands in for "no tab yet", so map lookups return null without failing.
     */
    private String getCurrentTabKey() {
        return this.getPageCache().get("currentTabKey") == null ? "" : this.getPageCache().get("currentTabKey");
    }

    /**
     * Each call deserializes a new copy, so changes made to the returned objects last only if they
     * are written back, as cachePasteInfos does. On the first call the custom parameter is read,
     * its keys are lower-cased and the result is cached. With nothing to read, it either throws or
     * returns an empty map.
     */
    private Map<String, List<FloatPasteInfo>> getPasteInfoMap(boolean throwException) {
        String info = this.getPageCache().get("floatPasteInfoMap");
        if (StringUtils.isNotEmpty(info)) {
            return (Map)ObjectSerialUtil.deSerializedBytes(info);
        }
        info = (String)this.getView().getFormShowParameter().getCustomParam("floatPasteInfoMap");
        if (StringUtils.isEmpty(info)) {
            if (throwException) {
               throw new KDBizException(ResManager.loadKDString("传参失败，请关闭当前页面，并重新填充浮动区域。", "FloatPasteCheckPlugin_6", "epm-eb-formplugin"));
            }
            return Maps.newHashMap();
        }
        Map<String, List<FloatPasteInfo>> pasteMap = (Map)ObjectSerialUtil.deSerializedBytes(info);
        Map<String, List<FloatPasteInfo>> floatPasteInfoMap = new LinkedHashMap<>(pasteMap.size());
        for (Map.Entry<String, List<FloatPasteInfo>> entry : pasteMap.entrySet()) {
            String key = entry.getKey();
            floatPasteInfoMap.put(key.toLowerCase(Locale.ROOT), entry.getValue());
        }
        this.getPageCache().put("floatPasteInfoMap", ObjectSerialUtil.toByteSerialized(floatPasteInfoMap));
        return floatPasteInfoMap;
    }

    /**
     * Replaces the row at index in the current tab only if both that row and the new object exist,
     * then writes the whole map back. The map is written even when nothing was replaced.
     */
    private void cachePasteInfos(FloatPasteInfo floatPasteInfo, int index) {
        Map<String, List<FloatPasteInfo>> pasteInfoMap = this.getPasteInfoMap(true);
        List<FloatPasteInfo> list = pasteInfoMap.get(this.getCurrentTabKey());
        if (CollectionUtils.isNotEmpty(list) && index < list.size()) {
            FloatPasteInfo sourceInfo = list.get(index);
            if (sourceInfo != null && floatPasteInfo != null) {
                list.set(index, floatPasteInfo);
            }
        }
        this.getPageCache().put("floatPasteInfoMap", ObjectSerialUtil.toByteSerialized(pasteInfoMap));
    }

    /**
     * The spread manager is used only if the parent report still has the version this dialog was
     * opened for. Otherwise the user is asked to close and paste again.
     */
    private IEbSpreadManager getEbSpreadManager() {
        if (ebSpreadManager != null) {
            return ebSpreadManager;
        }
        FixReportProcess fixReportProcess = this.getFixReportProcess();
        if (!fixReportProcess.getReportVersion().equals(this.getView().getFormShowParameter().getCustomParam("reportVersion"))){
            throw new KDBizException(ResManager.loadKDString("父页面已经切换过报表，或者刷新过报表，请关闭当前页面并重新填充浮动区域。", "FloatPasteCheckPlugin_7", "epm-eb-formplugin"));
        }
        this.ebSpreadManager = fixReportProcess.getSpreadManager();
        return this.ebSpreadManager;
    }

    /**
     * Needs a parent view. The parent's report plugin is found through ReportEditHelper and cast
     * to FixReportProcess, then kept for later calls.
     */
    private FixReportProcess getFixReportProcess() {
        if (this.fixReportProcess == null) {
            IFormView parentview = this.getView().getParentView();
            if (parentview == null) {
                throw new KDBizException(ResManager.loadKDString("请关闭当前页面，并重新填充浮动区域。", "FloatPasteCheckPlugin_8", "epm-eb-formplugin"));
            }
            ReportEditHelper reportEditHelper = new ReportEditHelper(this.getView());
            this.fixReportProcess = (FixReportProcess)reportEditHelper.getReportPlugin();
        }
        return this.fixReportProcess;
    }

    /**
     * The grid whose rows mirror the current tab's FloatPasteInfo list, index for index.
     */
    private EntryGrid getEntryGrid() {
        return this.getControl("entryentity");
    }
}
