/*
 * Lets a user pick, per row or column template part, which dimension members become read-only, and
 * hands the result back to the opening page. Each part gets its own tab, built from part keys in
 * the parent page cache; switching tabs refills the entry grid with one row per dimension of that
 * part. Picking members opens a multi-select member page limited to that dimension's candidate
 * members, and its reply is written into the grid and into the settings list. The settings list is
 * kept serialized in the page cache under "readonly_member_map" between events, and the OK button
 * returns it serialized to the parent and closes the view.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.DynamicTemplateConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.template.TemplateAreaEnum;
import kd.epm.eb.common.f7.MemberCondition;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.template.pojo.TemplatePartPojo;
import kd.epm.eb.common.template.pojo.TemplateRowColReadOnlySettingPojo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.TemplateRowColReadOnlyHelper;
import kd.epm.eb.spread.template.afix.FixTemplateModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.Nullable;

/**
 * 模板行列区域只读维度成员配置
 */
public class DynamicTemplateReadOnlySettingPlugin extends AbstractFormPlugin implements DynamicTemplateConstant {
    private static final Log log = LogFactory.getLog(DynamicTemplateReadOnlySettingPlugin.class);
    /**
     * Parsed template model, filled lazily by getTemplateModel and reused for the template id,
     * model id and dataset id.
     */
    private ITemplateModel templateModel;
    /**
     * Part number to dimension number to candidate member conditions, deserialized lazily from the
     * "partDimMemMap" show parameter; it sets both which dimensions a tab lists and which members
     * the selection page offers.
     */
    private Map<String, Map<String, List<MemberCondition>>> partDimMemMap;
    /**
     * Working copy of the read-only settings, one entry per part; it is lazily refilled from the
     * page cache, and changes to it are written back there after each edit.
     */
    private List<TemplateRowColReadOnlySettingPojo> readOnlySettingPojoList;
    /**
     * Cached "isRow" show parameter; true means the row parts are edited and false the column
     * parts.
     */
    private Boolean isRow;
    private static final String TEMPLATE_MODEL = "TemplateModel";
    /**
     * Used as the member field key, the click key and the close callback action id, so one
     * constant routes all three.
     */
    private static final String MEMBER = "member";
    private static final String DIM = "dim";
    /**
     * Key of the entry grid whose rows pair a dimension with its read-only member names.
     */
    private static final String ENTRYENTITY = "entity";
    private static final String BTN_OK = "btnok";
    private static final String TAB_AP = "tabap";
    private static final String CURRENT_TAB = "currentTab";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Tab switches drive initPartData, which rebuilds the grid for the newly selected part.
        Tab tab = getControl(TAB_AP);
        tab.addTabSelectListener(this::tabSelected);

        // 注册控件监听
        this.addClickListeners(MEMBER, BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Tabs are built only once the new data exists, and toAddNewTab also selects the first or
        // requested tab so the grid has a part to show.
        toAddNewTab(getRowColPartTabKeys(isRow()));
    }

    /**
     * @param evt
     *            the event information.
     */
    @Override
    public void click(EventObject evt) {
        //点击事件：维度成员选择、确定
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The OK button finishes the dialog, while the member key opens the selection page for the
        // dimension on the selected grid row.
        switch (key) {
            case BTN_OK:
                readOnlySettingPojoList = getReadOnlySettingPojoList();
                // Parts whose map has had every dimension removed are dropped, so the parent only
                // receives parts that still mark something read-only.
                readOnlySettingPojoList.removeIf(p -> p.getReadOnlyInfoMap().isEmpty());
                getView().returnDataToParent(SerializationUtils.serializeToBase64(readOnlySettingPojoList));
                getView().close();
                break;
            case MEMBER:
                String dimNumber = getCurrentDimNumber();
                // No selected row or no dimension on that row yields null, and then nothing opens.
                if (dimNumber == null) {
                    return;
                }
                openMulSelectPage(dimNumber);
                break;
            default:
                break;
        }
    }

    /***
     *tab切换
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        //初始化区域信息
        initPartData();
    }

    /**
     * 初始化页面数据
     */
    public void initPartData() {
        Tab tab = getControl(TAB_AP);
        String currentTab = tab.getCurrentTab();
        // The tab is stored even when null, so later getCurrentTab calls read this value rather
        // than the control.
        getPageCache().put(CURRENT_TAB, currentTab);
        if (currentTab == null) {
            return;
        }
        Set<String> dimensionList = getDimensionList(currentTab);
        // The grid is cleared before the empty check, so a part with no dimensions shows an empty
        // grid instead of the previous tab's rows.
        getModel().deleteEntryData(ENTRYENTITY);
        if (dimensionList == null || dimensionList.isEmpty()) {
            return;
        }

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Map<String, List<MemberCondition>> map = getReadOnlyMemMap(currentTab);

        // 按维度添加分录行
        getModel().batchCreateNewEntryRow(ENTRYENTITY, dimensionList.size());
        int index = 0;
        for (String dimNumber : dimensionList) {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            getModel().setValue(DIM, dimension.getId(), index);
            //查询只读成员
            if (!MapUtils.isNotEmpty(map) || !map.containsKey(dimNumber)) {
                index++;
                continue;
            }
            List<MemberCondition> memberConditions = map.get(dimNumber);
            // The emptiness check guards deleteCharAt, which would throw on an empty builder; for
            // members named A and B the text becomes "A;", then "A;B;", then "A;B".
            if (CollectionUtils.isNotEmpty(memberConditions)) {
                StringBuilder stringBuilder = new StringBuilder();
                memberConditions.forEach(m -> {
                    stringBuilder.append(m.getName());
                    stringBuilder.append(';');
                });
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                this.getModel().setValue(MEMBER, stringBuilder.toString(), index);
            }
            index++;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        Object returnData = evt.getReturnData();
        String actionId = evt.getActionId();
        // Only replies from the member selection page opened by openMulSelectPage are handled
        // here.
        if (MEMBER.equals(actionId)) {
            String currentDimNumber = getCurrentDimNumber();
            if (StringUtils.isEmpty(currentDimNumber)) {
                return;
            }
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection result = (ListSelectedRowCollection) returnData;
                // The reply applies to the grid row that is selected now; with no selected row
                // nothing is written.
                int currentIndex = getCurrentIndex();
                if (currentIndex < 0) {
                    log.info("index is null");
                    return;
                }
                StringBuilder stringBuilder = new StringBuilder();
                List<MemberCondition> conditions = new ArrayList<>(result.size());
                for (ListSelectedRow listSelectedRow : result) {
                    Map<String, Object> dataMap = listSelectedRow.getDataMap();
                    // 默认范围是仅成员本身
                    String scopeIndString = RangeEnum.ONLY.getIndStr();
                    stringBuilder.append(dataMap.get("name"));
                    stringBuilder.append(";");
                    MemberCondition memberCondition = new MemberCondition(String.valueOf(dataMap.get("number")),
                            String.valueOf(dataMap.get("name")), scopeIndString, null);
                    conditions.add(memberCondition);

                    // 添加viewid
                    memberCondition.setViewIdLong((Long) dataMap.get("viewid"));
                }
                String substring = stringBuilder.toString();
                // An empty reply leaves an empty string, and trimming only runs when there is a
                // trailing separator to drop, avoiding substring(0, -1).
                if (substring.length() > 0) {
                    substring = substring.substring(0, substring.length() - 1);
                }
                this.getModel().setValue(MEMBER, substring, currentIndex);
                // Writing the cell alone does not persist anything; this call stores the
                // conditions for the current part and dimension in the settings list and page
                // cache.
                cacheReadOnlySettingDetail(getReadOnlySettingPojoList(), getCurrentTab(), currentDimNumber,
                        conditions);
            }
        }
    }

    private void openMulSelectPage(String dimNumber) {
        // The view id starts at 0 for looking up already chosen members, and is replaced below by
        // the first candidate condition's view id before the page opens.
        Long viewId = 0L;
        Long modelId = this.getModelId();
        String entityNumber = "";
        // 默认已经选中的成员和范围
        Map<Long, Integer> selectIds = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // 获取已选的只读成员
        Map<String, List<MemberCondition>> map = getReadOnlyMemMap(getCurrentTab());
        // Only member numbers are kept from the saved conditions, so each preselected member is
        // marked with the member-only range whatever it was before.
        List<MemberCondition> memberConditions = map.get(dimNumber);
        if (memberConditions != null) {
            Set<String> memberNumberSet = memberConditions.stream().map(MemberCondition::getNumber)
                    .collect(Collectors.toSet());
            List<Member> members = modelCacheHelper.getMembers(dimNumber, viewId, memberNumberSet);
            members.forEach(m -> {
                Integer integer = selectIds.put(m.getId(), RangeEnum.ONLY.getIndex());
            });
        }
        List<String> memberNumbers = new ArrayList<>();
        // Null when the part exists but the dimension has no candidate entry, and empty when the
        // part is unknown; both leave memberNumbers empty.
        List<MemberCondition> optionalMemberConditions = getOptionalMemberConditions(getCurrentTab(), dimNumber);
        if (optionalMemberConditions != null && !optionalMemberConditions.isEmpty()) {
            // 视图id取第一个条件的
            viewId = optionalMemberConditions.get(0).getViewIdLong();
            // Candidate conditions are expanded by their scopes and properties into concrete
            // member numbers, which limit what the page offers.
            memberNumbers.addAll(
                    TemplateRowColReadOnlyHelper.getMemberNumberByScopeAndProp(modelId, dimNumber,
                            optionalMemberConditions));

        }
        QFilter qFilter = new QFilter("number", "in", memberNumbers);
        // 打开维度成员多选界面
        Dimension dimension = modelCacheHelper.getDimension(dimNumber);
        if (dimension != null) {
            // The entity number stays an empty string when the dimension is not in the model
            // cache.
            entityNumber = dimension.getMemberModel();
        }

        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                ListSelectedRow.class.getName());
        f7Param.setEntityNumber(entityNumber);
        f7Param.setSelectIds(selectIds);
        // Roots cannot be chosen, all row data is returned, a selection is required and permission
        // checks are off; the reply is read in closedCallBack through "name", "number" and
        // "viewid".
        f7Param.setCanSelectRoot(false);
        f7Param.setReturnAllData(true);
        f7Param.setMustSelected(true);
        f7Param.setVerifyPermission(false);
        // 添加视图id、数据集id
        f7Param.setEnableView(true);
        f7Param.setViewId(viewId);
        Long datasetID = getTemplateModel().getTemplateBaseInfo().getDatasetID();
        // With a dataset on the template, the page is also scoped to that dataset and the business
        // model found for it.
        if (datasetID != null) {
            f7Param.setDatasetId(datasetID);
            Long busModelByDataSet = modelCacheHelper.getBusModelByDataSet(datasetID);
            f7Param.setBusModelId(busModelByDataSet);
        }

        f7Param.addCustomCommFilter(qFilter);
        // The MEMBER action id ties the page's close back to closedCallBack.
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, MEMBER));
    }

    /**
     * 属性值改变事件
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only clearing the member cell matters here; a non-empty value returns early because
        // filled values are stored by closedCallBack.
        if (MEMBER.equals(name)) {
            String dimNumber = getCurrentDimNumber();
            if (!StringUtils.isNotEmpty(dimNumber)) {
                return;
            }
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isNotEmpty(newValue)) {
                return;
            }

            // 更新缓存数据
            readOnlySettingPojoList = getReadOnlySettingPojoList();
            if (CollectionUtils.isEmpty(readOnlySettingPojoList)) {
                return;
            }
            Optional<TemplateRowColReadOnlySettingPojo> first = readOnlySettingPojoList.stream()
                    .filter(p -> p.getPartNumber().equals(getCurrentTab())).findFirst();
            if (first.isPresent()) {
                TemplateRowColReadOnlySettingPojo readOnlySettingPojo = first.get();
                Map<String, List<MemberCondition>> readOnlyInfoMap = readOnlySettingPojo.getReadOnlyInfoMap();
                // Removing the dimension key, not storing an empty list, is what lets the OK
                // button drop parts left with no dimensions.
                readOnlyInfoMap.remove(dimNumber);
                readOnlySettingPojo.setReadOnlyInfoMap(readOnlyInfoMap);
                cacheReadOnlySettingAll(readOnlySettingPojoList);
            }
        }
    }

    /**
     * 读取已设置的维度成员map
     *
     * @param currentTab
     * @return Map<String, List < MemberCondition>>
     */
    public Map<String, List<MemberCondition>> getReadOnlyMemMap(String currentTab) {
        // Null only for an empty tab key; a known tab with no saved setting gets a new empty map.
        if (StringUtils.isEmpty(currentTab)) {
            return null;
        }
        Map<String, List<MemberCondition>> readOnlyMemMap = new HashMap<>(16);
        TemplateRowColReadOnlySettingPojo readOnlySettingPojo = getReadOnlySettingPojoByNumber(currentTab);
        if (readOnlySettingPojo != null) {
            // The setting's own map is returned, not a copy, so callers that change it change the
            // cached settings list too.
            readOnlyMemMap = readOnlySettingPojo.getReadOnlyInfoMap();
        }
        return readOnlyMemMap;
    }

    /**
     * 根据区域号码获取区域对应的只读成员
     *
     * @param partNumber
     * @return TemplateRowColReadOnlySettingPojo
     */
    public TemplateRowColReadOnlySettingPojo getReadOnlySettingPojoByNumber(String partNumber) {
        // Going through getReadOnlySettingPojoList also makes sure the settings are loaded from
        // the page cache before searching.
        readOnlySettingPojoList = getReadOnlySettingPojoList();
        for (TemplateRowColReadOnlySettingPojo settingPojo : readOnlySettingPojoList) {
            if (StringUtils.equals(partNumber, settingPojo.getPartNumber())) {
                return settingPojo;
            }
        }
        return null;
    }

    /**
     * 缓存修改的设定pojo
     *
     * @param readOnlySettingPojoList
     * @param partNumber
     * @param dim
     * @param conditions              void
     */
    public void cacheReadOnlySettingDetail(List<TemplateRowColReadOnlySettingPojo> readOnlySettingPojoList,
                                           String partNumber, String dim, List<MemberCondition> conditions) {
        // 将新配置的成员配置到原readOnlySettingPojoList中
        boolean exist = false;
        // The passed list is changed in place; callers pass the list held in the field, which
        // keeps the field and the cache in step.
        for (TemplateRowColReadOnlySettingPojo readOnlySettingPojo : readOnlySettingPojoList) {
            if (!StringUtils.equals(readOnlySettingPojo.getPartNumber(), partNumber)) {
                continue;
            }
            Map<String, List<MemberCondition>> readOnlyInfoMap = readOnlySettingPojo.getReadOnlyInfoMap();
            // A new selection replaces the dimension's earlier conditions rather than adding to
            // them.
            readOnlyInfoMap.put(dim, conditions);
            readOnlySettingPojo.setReadOnlyInfoMap(readOnlyInfoMap);
            exist = true;
            break;
        }
        // 新建param
        if (!exist) {
            // A part seen for the first time gets a new setting carrying the template id, model
            // id, part number and row or column flag.
            TemplateRowColReadOnlySettingPojo readOnlySettingPojo = new TemplateRowColReadOnlySettingPojo();
            readOnlySettingPojo.setTemplateId(getTemplateId());
            readOnlySettingPojo.setModelId(getModelId());
            readOnlySettingPojo.setPartNumber(partNumber);
            Map<String, List<MemberCondition>> map = new HashMap<>();
            map.put(dim, conditions);
            readOnlySettingPojo.setReadOnlyInfoMap(map);
            readOnlySettingPojo.setIsRow(isRow());
            readOnlySettingPojoList.add(readOnlySettingPojo);
        }
        // The whole list is serialized again after every change, so the page cache always holds
        // the full settings.
        getPageCache().put("readonly_member_map", SerializationUtils.serializeToBase64(readOnlySettingPojoList));
    }

    /**
     * 缓存修改的设定pojo
     *
     * @param readOnlySettingPojoList void
     */
    public void cacheReadOnlySettingAll(List<TemplateRowColReadOnlySettingPojo> readOnlySettingPojoList) {
        // Used after an in-place removal, where the list only needs to be written back as it
        // stands.
        getPageCache().put("readonly_member_map", SerializationUtils.serializeToBase64(readOnlySettingPojoList));
    }

    /**
     * 创建页签
     *
     * @param caption 表页名称
     */
    private TabPageAp createTabPageAp(String tabKey,
                                      String caption) {
        // Only a key and a display name are set; the tab key is the part number so later lookups
        // can use it directly.
        TabPageAp page = new TabPageAp();
        page.setKey(tabKey);
        page.setName(new LocaleString(caption));
        return page;
    }

    /**
     * 创建多页签
     *
     * @param rowColPartTabKeys void
     */
    private void toAddNewTab(List<String> rowColPartTabKeys) {
        Tab tabEdit = getControl(TAB_AP);
        TabAp tabap = new TabAp();
        // New tab metadata reuses the existing control's key, so updateControlMetadata replaces
        // that tab's pages rather than adding a control.
        tabap.setKey(tabEdit.getKey());
        tabap.setGrow(0);
        List<TemplatePartPojo> templatePartPojos = TemplateHelper.queryTemplatePartByTemplateId(getModelId(),
                getTemplateId(), isRow() ? TemplateAreaEnum.ROW.getNumber() : TemplateAreaEnum.COL.getNumber());
        Map<String, String> partNumberNameMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(templatePartPojos)) {
            // Part number to part name for captions; when two parts share a number, the later name
            // wins through the merge function.
            partNumberNameMap.putAll(templatePartPojos.stream().collect(Collectors.toMap(k -> k.getNumber(), v -> v.getName(), (origin, replace) -> replace)));
        }
        for (int i = 0; i < rowColPartTabKeys.size(); i++) {

            String tabKey = rowColPartTabKeys.get(i);
            String caption;
            // Parts without a queried name fall back to a generic row or column caption.
            if (partNumberNameMap.containsKey(tabKey)) {
                caption = partNumberNameMap.get(tabKey);
            } else {
                caption = isRow() ? ResManager.loadKDString("行区", "IReportQueryDesigner_02",
                        "epm-eb-formplugin") : ResManager.loadKDString("列区", "IReportQueryDesigner_01",
                        "epm-eb-formplugin");
            }

            TabPageAp page = createTabPageAp(tabKey, caption);

            tabap.getItems().add(page);
        }
        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍侯。", "ReportQueryProcess_52", "epm-eb-formplugin"));
        // The busy tip is given only for the zh_CN locale.
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata(tabap.getKey(), features);

        // A "currentTab" show parameter takes priority; otherwise the first part key is selected,
        // and with no keys no tab is selected.
        String currentTab = (String) this.getView().getFormShowParameter().getCustomParam(CURRENT_TAB);
        if (StringUtils.isNotEmpty(currentTab)) {
            this.getPageCache().put(CURRENT_TAB, currentTab);
            tabEdit.selectTab(currentTab);
            tabEdit.activeTab(currentTab);
        } else if (!rowColPartTabKeys.isEmpty()) {
            this.getPageCache().put(CURRENT_TAB, rowColPartTabKeys.get(0));
            tabEdit.selectTab(rowColPartTabKeys.get(0));
            tabEdit.activeTab(rowColPartTabKeys.get(0));
        }
    }

    private ITemplateModel getTemplateModel() {
        // Later calls reuse the parsed model, so changes in the parent cache after the first call
        // are not seen.
        if (this.templateModel != null) {
            return this.templateModel;
        }
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        String template = pageCache.get(TEMPLATE_MODEL);
        if (StringUtils.isEmpty(template)) {
            // The parent page cache is tried first, then the show parameter, and only with neither
            // present is an empty fixed model used.
            template = (String) this.getView().getFormShowParameter().getCustomParam(TEMPLATE_MODEL);
        }
        if (StringUtils.isEmpty(template)) {
            this.templateModel = new FixTemplateModel();
        } else {
            this.templateModel = TemplateModelJSONUtil.parseITemplateModel(template);
        }

        return this.templateModel;
    }

    /**
     * 读取已设置的行列区域维度成员
     *
     * @return List < TemplateRowColReadOnlySettingPojo>
     */
    public List<TemplateRowColReadOnlySettingPojo> getReadOnlySettingPojoList() {
        // Once loaded, the field is returned directly, so the page cache is read only on the first
        // call.
        if (readOnlySettingPojoList != null) {
            return readOnlySettingPojoList;
        }
        String readOnlySetting = getPageCache().get("readonly_member_map");
        // The page's own cache holds edits made in this dialog; the parent's cache supplies the
        // settings saved earlier when this page has none.
        if (StringUtils.isEmpty(readOnlySetting)) {
            IPageCache parentPageCache = getView().getParentView().getService(IPageCache.class);
            readOnlySetting = parentPageCache.get("readonly_member_map");
        }
        if (StringUtils.isEmpty(readOnlySetting)) {
            readOnlySettingPojoList = new ArrayList<>(16);
        } else {
            readOnlySettingPojoList = SerializationUtils.deSerializeFromBase64(readOnlySetting);
            partDimMemMap = getPartDimMemMap();
            // Only deserialized settings are checked against the candidate map, so a new empty
            // list skips this step.
            TemplateRowColReadOnlyHelper.checkReadOnlyMemberQuote(readOnlySettingPojoList, partDimMemMap);
        }

        return readOnlySettingPojoList;
    }

    /**
     * 获取所有行列区域类型的part的tab分页key
     *
     * @param isRow
     * @return
     */
    public List<String> getRowColPartTabKeys(boolean isRow) {
        List<String> allTabKeys = new ArrayList<>(10);
        IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
        // The column key list is read first and replaced by the row list when isRow is true; a
        // missing entry leaves an empty list.
        String allPartTabKeys = pageCache.get("all_col_part_keys");
        if (isRow) {
            allPartTabKeys = pageCache.get("all_row_part_keys");
        }
        if (allPartTabKeys != null) {
            allTabKeys = SerializationUtils.fromJsonString(allPartTabKeys, List.class);
        }

        return allTabKeys;

    }

    public Set<String> getDimensionList(String currentTab) {
        // Null for an empty tab key; a tab absent from the candidate map gives an empty set.
        if (StringUtils.isEmpty(currentTab)) {
            return null;
        }
        partDimMemMap = getPartDimMemMap();
        Map<String, List<MemberCondition>> map = partDimMemMap.getOrDefault(currentTab, new HashMap<>());
        // The map's live key set is returned, which initPartData only reads.
        return map.keySet();
    }

    public List<MemberCondition> getOptionalMemberConditions(String tabKey, String dimNumber) {
        partDimMemMap = getPartDimMemMap();
        // Unknown tabs give an empty list, but a known tab lacking the dimension gives null, so
        // callers check both.
        if (partDimMemMap.containsKey(tabKey)) {
            Map<String, List<MemberCondition>> templateMemMap = partDimMemMap.get(tabKey);
            return templateMemMap.get(dimNumber);
        } else {
            return new ArrayList<>();
        }
    }

    public Map<String, Map<String, List<MemberCondition>>> getPartDimMemMap() {
        if (partDimMemMap != null) {
            return partDimMemMap;
        }
        partDimMemMap = new HashMap<>();
        String partDimMemMapString = (String) this.getView().getFormShowParameter().getCustomParam("partDimMemMap");
        // Without the parameter the map stays empty, so no tab lists any dimension.
        if (partDimMemMapString != null) {
            partDimMemMap = SerializationUtils.deSerializeFromBase64(partDimMemMapString);
        }
        return partDimMemMap;
    }

    /**
     * 获取当前页签tabKey
     *
     * @return String
     */
    public String getCurrentTab() {
        // The page cache value wins over the control; tabSelected refreshes it, so the stored
        // value follows tab switches.
        String currentTab = getPageCache().get(CURRENT_TAB);
        if (currentTab != null) {
            return currentTab;
        }
        Tab tab = getControl(TAB_AP);
        currentTab = tab.getCurrentTab();
        getPageCache().put(CURRENT_TAB, currentTab);
        return currentTab;
    }

    public Boolean isRow() {
        if (this.isRow != null) {
            return this.isRow;
        }
        // The show parameter value is cached after the first read, and may be null when the
        // parameter is absent.
        this.isRow = (Boolean) this.getView().getFormShowParameter().getCustomParam("isRow");
        return this.isRow;
    }

    /**
     * 获取当前维度号码
     *
     * @return String
     */
    @Nullable
    private String getCurrentDimNumber() {
        int currentIndex = getCurrentIndex();
        if (currentIndex < 0) {
            log.info("currentIndexRow is null");
            return null;
        }
        // The dimension cell holds a reference object whose "number" is the dimension number used
        // as the key in every map here.
        DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(DIM, currentIndex);
        if (dynamicObject == null) {
            log.info("dimNumber is null");
            return null;
        }
        return dynamicObject.getString("number");
    }

    private int getCurrentIndex() {
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        if (entryGrid != null) {
            int[] selectRows = entryGrid.getSelectRows();
            // Only the first selected row counts; -1 means no grid or no selection.
            if (selectRows != null && selectRows.length > 0) {
                int currentIndex = selectRows[0];
                return currentIndex;
            }
        }
        log.info("currentIndexRow is null");
        return -1;
    }

    public Long getTemplateId() {
        // Both id getters go through the lazily parsed template model, so they need the parent
        // view or show parameters available.
        this.templateModel = getTemplateModel();
        return this.templateModel.getTemplateIdLong();
    }

    private Long getModelId() {
        this.templateModel = getTemplateModel();
        return this.templateModel.getModelId();
    }
}
