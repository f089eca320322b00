/*
 * Builds a mobile report form that shows one text field per dimension passed in the "listDimInfos"
 * show parameter, lets the user pick one member per dimension through a member F7, and returns the
 * picks to the parent view. The dimension list drives metadata, entity type and runtime controls
 * in turn (loadCustomControlMetas, getEntityType, beforeBindData), so each field key is "ebf7_"
 * plus the lowercased dimension number in all three. createNewData fills fields from each
 * dimension's preset number. Clicking a field opens an F7 limited by that dimension's range
 * settings. The pick is kept as JSON in the page cache until OK hands that string back.
 */
package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.ebcommon.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class MobReportMembSettingF7Plugin extends AbstractFormPlugin {

    private static final String MAINCONTENTPANEL = "maincontentpanel";
    private static final String DIMPANEL = "dimpanel";
    /**
     * Page-cache key for a JSON map from dimension number to the last picked member's id, scope,
     * number, name and pid; btn_ok returns this string unchanged.
     */
    private static final String CACHED_MEMBER_SELECTED = "CACHED_MEMBER_SELECTED";
    /**
     * Every dynamic field key starts with this prefix, and isF7Key relies on it to tell dimension
     * fields from the form's own controls.
     */
    private static final String F7_PREFIX = "ebf7_";

    /**
     * Reads the dimension list from the event's show parameter and adds only the built panel's
     * "items" under the maincontentpanel id. This puts the new fields inside the existing panel
     * instead of adding a second panel.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        FlexPanelAp dimPanel = createDimPanel(getListDimInfos(formShowParameter));
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", MobReportMembSettingF7Plugin.MAINCONTENTPANEL);
        mapHead.put("items", dimPanel.createControl().get("items"));
        e.getItems().add(mapHead);
    }

    /**
     * For example, a dimension with number "Entity" and name "Entity" gives a field and text field
     * keyed "ebf7_entity"; a null list yields an empty panel with no items.
     */
    private FlexPanelAp createDimPanel(List<Map<String, String>> dimInfos) {
        FlexPanelAp flexPanleAp = new FlexPanelAp();
        flexPanleAp.setKey(DIMPANEL);
        if (dimInfos != null) {
            for (Map<String, String> dimInfo : dimInfos) {
                // The lowercased key must match the property names made in getEntityType and the
                // keys in getF7KeyMap, or values and clicks would not reach these fields.
                String fieldKey = F7_PREFIX + dimInfo.get("number").toLowerCase();
                FieldAp fieldAp = new FieldAp();
                fieldAp.setId(fieldKey);
                fieldAp.setKey(fieldKey);
                fieldAp.setName(new LocaleString(dimInfo.get("name")));
                fieldAp.setBackColor("#FFFFFF");
                fieldAp.setFireUpdEvt(true);
                TextField field = new TextField();
                field.setId(fieldKey);
                field.setKey(fieldKey);
                field.setEditStyle(1);
                fieldAp.setField(field);

                flexPanleAp.getItems().add(fieldAp);
            }
        }
        return flexPanleAp;
    }


    /**
     * Works on a clone, so the extra properties are added only to this form's entity type and not
     * to the original passed in the event.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("getEntityType", exp.getMessage()));
        }
        for (Map<String, String> dimInfo : getListDimInfos()) {
            TextProp textProp1 = new TextProp();
            // Same key scheme as createDimPanel, so each registered property backs the field of
            // the same name; dbIgnore keeps the values out of storage.
            textProp1.setName(F7_PREFIX + dimInfo.get("number").toLowerCase());
            textProp1.setDisplayName(new LocaleString(dimInfo.get("name")));
            textProp1.setDbIgnore(true);
            textProp1.setAlias("");
            newMainType.registerSimpleProperty(textProp1);
        }
        e.setNewEntityType(newMainType);
    }

    /**
     * Fills each dimension field with the display name of its preset "selectNumber", using a fresh
     * data entity of the extended entity type.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        // Builds the key map with the current cell index, so only the "fieldKey-index" entries
        // pass isF7Key below; the plain dimension-number entries do not.
        f7KeyMap = getF7KeyMap();
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        if (f7KeyMap != null) {
            DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
            for (Map.Entry<String, String> entry : f7KeyMap.entrySet()) {
                if (isF7Key(entry.getKey())) {
                    FormShowParameter formShowParameter = getView().getFormShowParameter();
                    List<Map<String, String>> listDimInfos = getListDimInfos(formShowParameter);

                    // With index "3:4", "ebf7_entity-3:4" splits into the field key and the index.
                    // With an empty index the key ends in "-", the split yields one part, and the
                    // entry is skipped.
                    String[] split = entry.getKey().split("-");
                    if (split.length !=2) {
                        continue;
                    }
                    for (Map<String, String> listDimInfo : listDimInfos) {
                        // The map value of an indexed entry is the dimension number, which picks
                        // out the matching dimension info.
                        if (!entry.getValue().equals(listDimInfo.get("number"))) {
                            continue;
                        }
                        String selectNumber = listDimInfo.get("selectNumber");
                        if (StringUtils.isNotEmpty(selectNumber)) {
                            // A number starting with "@" is looked up in eb_periodvariable by
                            // model, dimension id and number, and its name is shown; if no row is
                            // found the field stays unset.
                            if (selectNumber.startsWith("@")) {
                                QFilter qFilter = new QFilter("model", "=", getModelId());
                                qFilter.and("dimension", "=", IDUtils.toLong(listDimInfo.get("id")));
                                qFilter.and("number", "=", selectNumber);
                                DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_periodvariable", "name", new QFilter[]{qFilter});
                                if (dynamicObject != null) {
                                    dataEntity.set(split[0], dynamicObject.getString("name"));
                                    e.setDataEntity(dataEntity);
                                }
                                continue;
                            }
                            // Other numbers are resolved against any view of the business model;
                            // an unknown member sets the field to null.
                            Member number = orCreate.getMemberByAnyView(getBusModelId(), listDimInfo.get("number"), selectNumber);
                            dataEntity.set(split[0], number==null ? null : number.getName());
                            e.setDataEntity(dataEntity);
                        }
                    }
                }
            }
        }
    }

    private SpreadSelector spreadSelector = null;

    /**
     * Deserializes the selection from the parent view's page cache on first call and keeps it. It
     * stays null while that cache entry is empty, and getIndex then gives an empty index.
     */
    public SpreadSelector getSpreadSelector() {
        if (spreadSelector == null) {
            String spread_selector_cache_key = getView().getParentView().getPageCache().get("spread_selector_cache_key");
            if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(spread_selector_cache_key)) {
                spreadSelector = (SpreadSelector) ObjectSerialUtil.deSerializedBytes(spread_selector_cache_key);
            }
        }
        return spreadSelector;
    }

    /**
     * Adds the runtime controls of the same dimension panel to the live main panel, then indexes
     * them so the view can find each new field by key.
     */
    @Override
    public void beforeBindData(EventObject e) {
        FlexPanelAp dimPanel = createDimPanel(getListDimInfos());
        Container myFldPanel = (Container) this.getView().getControl(MAINCONTENTPANEL);
        myFldPanel.getItems().addAll(((Container) dimPanel.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(myFldPanel.getItems());
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();

        if (isF7Key(ctrlKey)) {
            TextEdit edit = new TextEdit();
            edit.setKey(ctrlKey);
            edit.setModel(this.getModel());
            edit.setView(this.getView());
            edit.addClickListener(this);
            e.setControl(edit);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_ok"});
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(key)) {
            // Returns the cached JSON string, which is null when nothing has been picked, then
            // closes the form.
            getView().returnDataToParent(getPageCache().get(CACHED_MEMBER_SELECTED));
            getView().close();
        } else if (isF7Key(key)) {
            // The cell index is appended the same way as in getF7KeyMap, e.g. "ebf7_entity-3:4",
            // to find the dimension number.
            String keyWithIndex = key + "-" + getIndex();
            String dimNumber = getF7KeyMap().get(keyWithIndex);

            IModelCacheHelper modelCacheHelper = getModelCacheHelper();

            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());

            MemberF7Parameter f7Param = NewF7Utils.singleF7(getModelId(), NewF7Utils.getDimension(getModelId(), dimNumber));

            Map<String, String> dimInfo = getDimInfo(dimNumber);

            Dimension dimension = modelCacheHelper.getDimension(dimNumber);

            Map<String, Long> viewIds = getViewIds();
            Set<Long> excludeIds = new HashSet<>(16);
            Set<String> excludeVar = new HashSet<>(16);
            Long viewId = viewIds == null ? null : viewIds.get(dimNumber);
            List<String> varSelect = new ArrayList<>(16);
            // The "members" JSON maps each range key to settings read below: type, isExclude, id,
            // number and scope.
            if (dimInfo != null && dimInfo.get("members") != null) {
                Map<String, Map<String, Object>> rangeMembers = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(dimInfo.get("members"), Map.class);
                Map<Long, Integer> selectRange = new HashMap<>(16);
                rangeMembers.forEach((k, v) -> {
                    String type = (String)v.get("type");
                    boolean isExclude = (boolean)v.getOrDefault("isExclude", false);
                    // Property entries expand to all members carrying that property value;
                    // included ones enter the range with scope VALUE_10.
                    if (RangeF7PropertyCataEnum.Property.getIndex().equals(type)) {
                        List<Member> membersByPropValues = memberPropCache.getMembersByPropValues(dimension.getId(), viewId, IDUtils.toLong(v.get("id")));
                        if (isExclude) {
                            excludeIds.addAll(membersByPropValues.stream().map(x -> x.getId()).collect(Collectors.toSet()));
                        } else {
                            for (Member membersByPropValue : membersByPropValues) {
                                selectRange.put(membersByPropValue.getId(), RangeEnum.VALUE_10.getValue());
                            }
                        }
                    } else {
                        // Member entries are found by key in the chosen view. Excluded ones drop
                        // every member in their number's scope, while included ones keep their own
                        // scope.
                        Member member = modelCacheHelper.getMember(dimNumber, viewId, k);
                        if (member != null) {
                            if (isExclude) {
                                List<Member> member1 = modelCacheHelper.getMember(dimNumber, viewId, (String) v.get("number"), (int)v.get("scope"));
                                if (CollectionUtils.isNotEmpty(member1)) {
                                    excludeIds.addAll(member1.stream().map(x -> x.getId()).collect(Collectors.toSet()));
                                }
                            } else {
                                selectRange.put(member.getId(), (Integer) v.get("scope"));
                            }
                        }
                        // Keys starting with "@" are variables and are collected apart from member
                        // ids.
                        if (k.startsWith("@")) {
                            if (isExclude) {
                                excludeVar.add(k);
                            } else {
                                varSelect.add(k);
                            }
                        }
                    }
                });

                // Dimensions without views are filtered on "id", others on "memberid".
                if (CollectionUtils.isNotEmpty(excludeIds)) {
                    if (View.NoViewDimNums.contains(dimNumber)) {
                        f7Param.addCustomFilter(new QFilter("id", "not in", excludeIds));
                    } else {
                        f7Param.addCustomFilter(new QFilter("memberid", "not in", excludeIds));
                    }
                }

                f7Param.setSelectRange(selectRange);
            }

            // A variable listed as both included and excluded ends up excluded.
            if (CollectionUtils.isNotEmpty(excludeVar)) {
                varSelect.removeAll(excludeVar);
            }

            if (CollectionUtils.isNotEmpty(varSelect)) {
                f7Param.setShowVariable(true);
                f7Param.addVarFilter(new QFilter("number", "in", varSelect));
            }

            f7Param.setBusModelId(getBusModelId());
            // Only the Account dimension is tied to the dataset.
            if ("Account".equals(dimNumber)) {
                f7Param.setDatasetId(getDatasetId());
            }
            f7Param.setViewId(viewId);

            // Preselects the member picked earlier for this dimension, if any.
            Map<String, String> memberSelected = getCachedMemberSelected(dimNumber);
            if (memberSelected != null) {
                f7Param.setSelectIds(Collections.singleton(IDUtils.toLong(memberSelected.get("id"))));
            }

            // Full row data is needed because closedCallBack reads memberid, number, name and pid.
            // The field key is passed as the action id.
            f7Param.setReturnClassName(ListSelectedRow.class.getName());
            f7Param.setReturnAllData(true);
            NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, key));
        }
    }

    /**
     * Only the first returned row is used. Concatenating with "" turns a missing value into the
     * text "null", and scope is always "10".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if (isF7Key(actionId)) {
            if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (rows != null && rows.size() > 0) {
                    Map<String, String> memberInfo = new HashMap<>(16);
                    memberInfo.put("id", rows.get(0).getDataMap().get("memberid") + "");
                    memberInfo.put("scope", "10");
                    memberInfo.put("number", rows.get(0).getDataMap().get("number") + "");
                    memberInfo.put("name", rows.get(0).getDataMap().get("name") + "");
                    memberInfo.put("pid", rows.get(0).getDataMap().get("pid") + "");
                    // Shows the picked name in the clicked field, and caches the full pick under
                    // the dimension number found through the indexed key.
                    getModel().setValue(actionId, memberInfo.get("name"));
                    String key = actionId + "-" + getIndex();
                    cacheMemberSelected(getF7KeyMap().get(key), memberInfo);
                }
            }
        }
    }

    /**
     * For a selection starting at row 3, column 4 the index is "3:4"; without a selector it is "".
     */
    private String getIndex() {
        SpreadSelector spreadSelector = getSpreadSelector();
        String index = "";
        if (spreadSelector != null) {
            int startRow = spreadSelector.getStartRow();
            int startCol = spreadSelector.getStartCol();
            index = startRow + ":" + startCol;
        }
        return index;
    }

    private Map<String, String> f7KeyMap = null;

    // Maps each dimension number to its field key, and each field key with the cell index back to the dimension number.
    public Map<String, String> getF7KeyMap() {
        if (f7KeyMap == null) {
            listDimInfos = getListDimInfos();
            if (listDimInfos != null) {
                f7KeyMap = new HashMap<>(16);
                for (Map<String, String> dimInfo : listDimInfos) {
                    f7KeyMap.put(dimInfo.get("number"), F7_PREFIX + dimInfo.get("number").toLowerCase());
                    // For "Entity" with index "3:4" this stores "Entity" → "ebf7_entity" and
                    // "ebf7_entity-3:4" → "Entity". The index is fixed when the map is first
                    // built.
                    f7KeyMap.put(F7_PREFIX + dimInfo.get("number").toLowerCase() + "-" + getIndex(), dimInfo.get("number"));
                }
            }
        }
        return f7KeyMap;
    }

    /**
     * Reads, updates and writes back the whole JSON map, so a new pick for the same dimension
     * replaces the old one and other dimensions keep theirs.
     */
    private void cacheMemberSelected(String dimNumber, Map<String, String> memNumber) {
        String str = getPageCache().get(CACHED_MEMBER_SELECTED);
        Map<String, Map<String, String>> memberSelected = null;
        if (StringUtils.isNotEmpty(str)) {
            memberSelected = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(str, Map.class);
        } else {
            memberSelected = new HashMap<>(16);
        }
        memberSelected.put(dimNumber, memNumber);
        getPageCache().put(CACHED_MEMBER_SELECTED, SerializationUtils.toJsonString(memberSelected));
    }

    /**
     * Null when nothing has been cached yet.
     */
    private Map<String, Map<String, String>> getCachedMemberSelected() {
        String str = getPageCache().get(CACHED_MEMBER_SELECTED);
        if (StringUtils.isNotEmpty(str)) {
            return (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(str, Map.class);
        }
        return null;
    }

    private Map<String, String> getCachedMemberSelected(String dimNumber) {
        Map<String, Map<String, String>> members = getCachedMemberSelected();
        if (members != null) {
            return members.get(dimNumber);
        }
        return null;
    }

    /**
     * Parsed once and then reused, so later calls ignore the parameter they are given.
     */
    private List<Map<String, String>> listDimInfos = null;
    private IModelCacheHelper modelCacheHelper;

    public List<Map<String, String>> getListDimInfos() {
        return getListDimInfos(getView().getFormShowParameter());
    }

    /**
     * Stays null, and is retried on the next call, while "listDimInfos" is missing or empty.
     */
    public List<Map<String, String>> getListDimInfos(FormShowParameter formShowParameter) {
        if (listDimInfos == null) {
            if (formShowParameter != null) {
                String listDimInfosStr = (String) formShowParameter.getCustomParam("listDimInfos");
                if (StringUtils.isNotEmpty(listDimInfosStr)) {
                    listDimInfos = (List<Map<String, String>>) SerializationUtils.fromJsonString(listDimInfosStr, List.class);
                }
            }
        }
        return listDimInfos;
    }

    /**
     * Returns the first dimension info whose number matches, or null for a null number or no
     * match.
     */
    private Map<String, String> getDimInfo(String dimNumber) {
        if (dimNumber != null) {
            listDimInfos = getListDimInfos();
            if (listDimInfos != null) {
                for (Map<String, String> dimInfo : listDimInfos) {
                    if (dimInfo != null) {
                        if (dimNumber.equals(dimInfo.get("number"))) {
                            return dimInfo;
                        }
                    }
                }
            }
        }
        return null;
    }

    private boolean isF7Key(String key) {
        return key != null && key.startsWith(F7_PREFIX);
    }

    /**
     * Created on first use from the model id and kept for later calls.
     */
    public IModelCacheHelper getModelCacheHelper() {
        if (modelCacheHelper != null) {
            return modelCacheHelper;
        }
        modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        return modelCacheHelper;
    }

    @Override
    public Long getModelId() {
        // Read from the show parameter on each call.
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }


    private Long getBusModelId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_BUSMODEL_ID"));
    }

    private Long getDatasetId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("DATASETID"));
    }

    /**
     * Map from dimension number to view id; may be null, in which case click uses a null view id.
     */
    private Map<String, Long> getViewIds() {
        return (Map<String, Long>) getView().getFormShowParameter().getCustomParam("viewIds");
    }
}
