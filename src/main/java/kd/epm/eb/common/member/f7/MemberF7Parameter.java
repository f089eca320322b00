/*
 * Carries the settings of a member selector (F7) over one dimension of a model, passed between
 * forms mostly through plain setters and getters and through fastjson. check() must pass before
 * loadData(), which reads the dimension's id, number, name and member entity from epm_dimension
 * into the object. After that, entityNumber(), filters() and listFilter() build the selector's
 * query from the loaded state plus the flags. Selected members and their ranges gather in one map
 * that setSelectRange replaces and each addSelectRange merges into, while three filter lists grow
 * only through addFilter. The model and property caches are looked up by the model id on demand.
 */
package kd.epm.eb.common.member.f7;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.entity.memberF7.F7PatternEnum;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.QFBuilder;

public class MemberF7Parameter {
    private Set<Long> selectRangeIds;
    private boolean multiSelect;
    private boolean returnAllData;
    private boolean enableView;
    private boolean showCustomProperty;
    private boolean showDisableVisible;
    private boolean mustSelected;
    private boolean hideDecompose;
    private boolean selectRangeAffectLeftTreeSearch;
    private Long viewId;
    private boolean cutTree;
    private Long busModelId;
    private boolean canSelectRoot;
    private boolean canSelectBudgetPeriodRoot;
    private boolean switchViewBySelMem;
    private boolean onlySelLeaf;
    private Map<String,Set<Long>> combPermMap;
    private List<Long> datasetIds;
    private boolean verifyPermission;
    private boolean showCustomPropertyColumn;
    /**
     * Held as text: setSelectIds turns incoming ids into strings, and selectedListRows turns the
     * numeric ones back into longs.
     */
    private List<String> selectIds;
    private long selectId;
    private Set<Long> propValIdFilter;
    /**
     * Member id to range index. Null until setSelectRange or the first addSelectRange; later adds
     * write into this same map, so a map passed to setSelectRange is changed by them.
     */
    private Map<Long,Integer> selectRange;
    private boolean showVariable;
    private Long datasetId;
    private boolean showExclude;
    private boolean loadDefaultBusModel;
    private boolean lockRangeSelect;
    private boolean forDisable;
    private boolean forEnable;
    /**
     * Three-state: only FALSE makes filters() leave out disabled members, while null and TRUE add
     * no condition.
     */
    private Boolean showDisable;
    private boolean verifyManagerPermission;
    private boolean stepLoad;
    private int functionType;
    private String fields;
    private Long modelId;
    private Long dimensionId;
    private String dimensionNumber;
    private String dimensionName;
    private boolean showLeaf;
    private Boolean loadLimit;
    private boolean showNotEnable;
    private boolean hideBudgetOccupation;
    private int variableType;
    /**
     * Member numbers that filters() leaves out with a "not in" condition; null or empty adds
     * nothing.
     */
    private Set<String> hideNumbers;
    private String parentNumber;
    private String returnClassName;
    private Set<String> disableNumbers;
    /**
     * When non-empty, entityNumber() returns this instead of the dimension's member entity.
     */
    private String entityNumber;
    private InContainerF7Param inContainerF7Param;
    private Long version;
    private boolean floatFlag;
    private boolean floatAddNew;
    private Long floatParentId;
    private List<String> cusRange;
    private boolean includeChildren;
    /**
     * filters() adds the view condition only when this is true and viewId is non-zero.
     */
    private boolean view;
    private boolean showChildren;
    private String title;
    private boolean showYearOffsetVar;
    private Long rootMemberId;
    private boolean showAnalyseMember;
    private Set<Long> permissionIds;
    private Long viewGroupId;
    private Set<Long> viewIds;
    private String viewSign;
    private boolean showMoveBtn;
    private boolean eb;
    private boolean showLevel;
    private F7PatternEnum pattern;
    private boolean supportPropSetting;
    private String propSettingString;
    /**
     * Filled only by loadData from the dimension's membermodel column and returned by
     * baseEntityNumber.
     */
    private String memberModel;
    private DimMembPermType permType;
    /**
     * getRangeItems treats null as ALL.
     */
    private F7RangeTypeEnum rangeType;
    private RangeEnum defRangeValue;
    private ShowTypeEnum showType;
    /**
     * These three lists are never replaced, addFilter puts only QFilter objects in them, and
     * nothing here removes any, so every filter added stays for the object's life.
     */
    private final List<QFilter> customFilters = new ArrayList<>();
    private final List<QFilter> customCommFilters = new ArrayList<>();
    private final List<QFilter> varFilterList = new ArrayList<>();

    public Set<Long> getSelectRangeIds() {
        return selectRangeIds;
    }

    public void setSelectRangeIds(Set<Long> selectRangeIds) {
        this.selectRangeIds = selectRangeIds;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setReturnAllData(boolean returnAllData) {
        this.returnAllData = returnAllData;
    }

    public boolean isEnableView() {
        return enableView;
    }

    public void setEnableView(boolean enableView) {
        this.enableView = enableView;
    }

    public boolean isShowCustomProperty() {
        return showCustomProperty;
    }

    public void setShowCustomProperty(boolean showCustomProperty) {
        this.showCustomProperty = showCustomProperty;
    }

    public boolean isShowDisableVisible() {
        return showDisableVisible;
    }

    public void setShowDisableVisible(boolean showDisableVisible) {
        this.showDisableVisible = showDisableVisible;
    }

    public boolean isMustSelected() {
        return mustSelected;
    }

    public void setMustSelected(boolean mustSelected) {
        this.mustSelected = mustSelected;
    }

    public void setHideDecompose(boolean hideDecompose) {
        this.hideDecompose = hideDecompose;
    }

    public boolean isSelectRangeAffectLeftTreeSearch() {
        return selectRangeAffectLeftTreeSearch;
    }

    public void setSelectRangeAffectLeftTreeSearch(boolean selectRangeAffectLeftTreeSearch) {
        this.selectRangeAffectLeftTreeSearch = selectRangeAffectLeftTreeSearch;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public void setCutTree(boolean cutTree) {
        this.cutTree = cutTree;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public void setCanSelectRoot(boolean canSelectRoot) {
        this.canSelectRoot = canSelectRoot;
    }

    public void setCanSelectBudgetPeriodRoot(boolean canSelectBudgetPeriodRoot) {
        this.canSelectBudgetPeriodRoot = canSelectBudgetPeriodRoot;
    }

    public void setSwitchViewBySelMem(boolean switchViewBySelMem) {
        this.switchViewBySelMem = switchViewBySelMem;
    }

    public void setOnlySelLeaf(boolean onlySelLeaf) {
        this.onlySelLeaf = onlySelLeaf;
    }

    public void setCombPermMap(Map<String,Set<Long>> combPermMap) {
        this.combPermMap = combPermMap;
    }

    public List<Long> getDatasetIds() {
        return datasetIds;
    }

    public void setDatasetIds(List<Long> datasetIds) {
        this.datasetIds = datasetIds;
    }

    public boolean isVerifyPermission() {
        return verifyPermission;
    }

    public void setVerifyPermission(boolean verifyPermission) {
        this.verifyPermission = verifyPermission;
    }

    public void setShowCustomPropertyColumn(boolean showCustomPropertyColumn) {
        this.showCustomPropertyColumn = showCustomPropertyColumn;
    }

    public List<String> getSelectIds() {
        return selectIds;
    }

    /** Takes ids as a collection, or a map keyed by id; keeps them as strings. */
    public void setSelectIds(Object selectIds) {
        // Null clears the ids, so selectedListRows then returns an empty array.
        if (selectIds == null) {
            this.selectIds = null;
            return;
        }
        // Anything that is neither a Map nor a Collection fails here with a ClassCastException;
        // for a map only the keys count and its values are ignored.
        Collection<?> ids = selectIds instanceof Map ? ((Map<?, ?>) selectIds).keySet() : (Collection<?>) selectIds;
        List<String> list = new ArrayList<>(ids.size());
        for (Object id : ids) {
            // Null ids are dropped, so [1001L, null, "A01"] becomes ["1001", "A01"]; an empty
            // collection gives an empty list, not null.
            if (id != null) {
                list.add(String.valueOf(id));
            }
        }
        this.selectIds = list;
    }

    public void setSelectId(long selectId) {
        this.selectId = selectId;
    }

    public void setPropValIdFilter(Set<Long> propValIdFilter) {
        this.propValIdFilter = propValIdFilter;
    }

    public void setSelectRange(Map<Long,Integer> selectRange) {
        this.selectRange = selectRange;
    }

    public boolean isShowVariable() {
        return showVariable;
    }

    public void setShowVariable(boolean showVariable) {
        this.showVariable = showVariable;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public boolean isShowExclude() {
        return showExclude;
    }

    public void setShowExclude(boolean showExclude) {
        this.showExclude = showExclude;
    }

    public void setLoadDefaultBusModel(boolean loadDefaultBusModel) {
        this.loadDefaultBusModel = loadDefaultBusModel;
    }

    public boolean isLockRangeSelect() {
        return lockRangeSelect;
    }

    public void setLockRangeSelect(boolean lockRangeSelect) {
        this.lockRangeSelect = lockRangeSelect;
    }

    public boolean isForDisable() {
        return forDisable;
    }

    public void setForDisable(boolean forDisable) {
        this.forDisable = forDisable;
    }

    public boolean isForEnable() {
        return forEnable;
    }

    public void setForEnable(boolean forEnable) {
        this.forEnable = forEnable;
    }

    public Boolean isShowDisable() {
        return showDisable;
    }

    public void setShowDisable(Boolean showDisable) {
        this.showDisable = showDisable;
    }

    public void setVerifyManagerPermission(boolean verifyManagerPermission) {
        this.verifyManagerPermission = verifyManagerPermission;
    }

    public void setStepLoad(boolean stepLoad) {
        this.stepLoad = stepLoad;
    }

    public void setFunctionType(int functionType) {
        this.functionType = functionType;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public boolean isShowLeaf() {
        return showLeaf;
    }

    public void setShowLeaf(boolean showLeaf) {
        this.showLeaf = showLeaf;
    }

    public Boolean getLoadLimit() {
        return loadLimit;
    }

    public void setLoadLimit(Boolean loadLimit) {
        this.loadLimit = loadLimit;
    }

    public void setShowNotEnable(boolean showNotEnable) {
        this.showNotEnable = showNotEnable;
    }

    public void setHideBudgetOccupation(boolean hideBudgetOccupation) {
        this.hideBudgetOccupation = hideBudgetOccupation;
    }

    public int getVariableType() {
        return variableType;
    }

    public void setVariableType(int variableType) {
        this.variableType = variableType;
    }

    public void setHideNumbers(Set<String> hideNumbers) {
        this.hideNumbers = hideNumbers;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    /** The class of what the selector gives back (NewF7Utils.returnData). */
    public String getReturnClassName() {
        return returnClassName;
    }

    public void setReturnClassName(String returnClassName) {
        this.returnClassName = returnClassName;
    }

    public void setDisableNumbers(Set<String> disableNumbers) {
        this.disableNumbers = disableNumbers;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public InContainerF7Param getInContainerF7Param() {
        return inContainerF7Param;
    }

    public void setInContainerF7Param(InContainerF7Param inContainerF7Param) {
        this.inContainerF7Param = inContainerF7Param;
    }



    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public boolean isFloat() {
        return floatFlag;
    }

    public boolean isFloatAddNew() {
        return floatAddNew;
    }

    public Long getFloatParentId() {
        return floatParentId;
    }

    public List<String> getCusRange() {
        return cusRange;
    }

    public boolean isIncludeChildren() {
        return includeChildren;
    }

    public boolean isView() {
        return view;
    }

    public boolean isShowChildren() {
        return showChildren;
    }

    public String getTitle() {
        return title;
    }

    /** The selected members with their ranges (member id to range index), as setSelectRange and addSelectRange give them. */
    @JSONField(name = "selectRange")
    public Map<Long, Integer> getSelectedData() {
        return selectRange;
    }

    public boolean isShowYearOffsetVar() {
        return showYearOffsetVar;
    }

    public Long getRootMemberId() {
        return rootMemberId;
    }

    public boolean isShowAnalyseMember() {
        return showAnalyseMember;
    }

    public Set<Long> getPermissionIds() {
        return permissionIds;
    }

    public Long getViewGroupId() {
        return viewGroupId;
    }

    public Set<Long> getViewIds() {
        return viewIds;
    }

    public String getViewSign() {
        return viewSign;
    }

    public boolean isShowMoveBtn() {
        return showMoveBtn;
    }

    public boolean isEb() {
        return eb;
    }

    public boolean isShowLevel() {
        return showLevel;
    }

    public F7PatternEnum getPattern() {
        return pattern;
    }

    public boolean isSupportPropSetting() {
        return supportPropSetting;
    }

    public String getPropSettingString() {
        return propSettingString;
    }

    public void addSelectRange(Map<Long, Integer> range) {
        // A null map is ignored and leaves selectRange as it was, even when it is still null.
        if (range == null) {
            return;
        }
        // Created lazily, sized to the incoming map. putAll overwrites the range of an id already
        // present, so {1:0} plus {1:2, 3:1} gives {1:2, 3:1}.
        if (selectRange == null) {
            selectRange = new HashMap<>(range.size());
        }
        selectRange.putAll(range);
    }

    /** Adds the member of the id with its range. */
    public void addSelectRange(Long memberId, int range) {
        // A null id adds nothing; a second call for the same id replaces its range.
        if (memberId == null) {
            return;
        }
        if (selectRange == null) {
            selectRange = new HashMap<>(16);
        }
        selectRange.put(memberId, range);
    }

    /** Adds the member of the number (of the parameter's dimension, in any view) with its range. */
    public void addSelectRange(String memberNumber, int range, IModelCacheHelper modelCache) {
        // The member is looked up with the parameter's dimensionNumber, so that must be set first,
        // by its setter or by loadData. An unknown number adds nothing and raises no error.
        Member member = modelCache.getMemberByAnyView(dimensionNumber, memberNumber);
        if (member != null) {
            addSelectRange(member.getId(), range);
        }
    }

    /**
     * Takes Object so a single QFilter or a collection of them can be passed; addFilter decides
     * what is kept.
     */
    public void addCustomFilter(Object filter) {
        addFilter(customFilters, filter);
    }

    public void addCustomCommFilter(QFilter filter) {
        addFilter(customCommFilters, filter);
    }

    public void addVarFilter(QFilter filter) {
        addFilter(varFilterList, filter);
    }

    /**
     * Keeps a QFilter as is and the QFilter elements of a collection. Other elements, nested
     * collections, null and any other object add nothing, without an error.
     */
    private static void addFilter(List<QFilter> to, Object filter) {
        if (filter instanceof QFilter) {
            to.add((QFilter) filter);
        } else if (filter instanceof Collection) {
            for (Object f : (Collection<?>) filter) {
                if (f instanceof QFilter) {
                    to.add((QFilter) f);
                }
            }
        }
    }

    /** The variables' filter: all added variable filters joined with "and", or null. */
    public QFilter varFilters() {
        // Folds left with and, starting from the first filter itself: [a, b, c] gives
        // a.and(b).and(c). An empty list gives null, so callers must check before using the
        // result.
        QFilter result = null;
        for (QFilter f : varFilterList) {
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    /** Checks that the parameter names a model and a dimension. */
    public void check() {
        // A model id of 0 counts as empty, just like null.
        if (modelId == null || modelId == 0L) {
            throw new IllegalArgumentException("member F7: model id is empty");
        }
        // Either a non-zero dimension id or a non-empty dimension number passes. Model 5 with id
        // null and number "Entity" is accepted; model 5 with id 0 and number "" throws.
        if ((dimensionId == null || dimensionId == 0L) && (dimensionNumber == null || dimensionNumber.isEmpty())) {
            throw new IllegalArgumentException("member F7: dimension is empty");
        }
    }

    /** Loads the dimension's id, number, name and member entity from the store. */
    public void loadData() {
        // Expects check() to have passed, since modelId goes into the filter as is. The dimension
        // is looked up by id when one is set and by number otherwise, so an id wins when both are
        // given.
        QFilter filter = new QFilter("model", "=", modelId);
        if (dimensionId != null && dimensionId != 0L) {
            filter.and("id", "=", dimensionId);
        } else {
            filter.and("number", "=", dimensionNumber);
        }
        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension", "id,number,name,membermodel", filter.toArray());
        // With no matching row the four fields keep their earlier values; on a fresh object
        // memberModel then stays null.
        if (dim != null) {
            dimensionId = dim.getLong("id");
            dimensionNumber = dim.getString("number");
            dimensionName = dim.getString("name");
            memberModel = dim.getString("membermodel");
        }
    }

    /** The dimension's member entity. */
    public String baseEntityNumber() {
        return memberModel;
    }

    /** The entity the F7 reads: the one set on the parameter, else the dimension's member entity. */
    public String entityNumber() {
        // An empty entityNumber counts as unset; with neither set and no loadData result, this
        // returns null.
        return entityNumber != null && !entityNumber.isEmpty() ? entityNumber : baseEntityNumber();
    }

    /**
     * listFilter restricts this column to permissionIds.
     */
    public String pkField() {
        return "id";
    }

    public String orderBy() {
        return "dseq";
    }

    public boolean stepLoad() {
        return stepLoad;
    }

    /**
     * These four checks compare dimensionNumber exactly, case included, and give false while it is
     * null. "Account" turns on long names and debit/credit but not simple names; "Entity" turns on
     * long and simple names.
     */
    public boolean hasMetric() {
        return "Metric".equals(dimensionNumber);
    }

    public boolean showLongName() {
        return "Entity".equals(dimensionNumber) || "Account".equals(dimensionNumber);
    }

    public boolean showSimpleName() {
        return "Entity".equals(dimensionNumber);
    }

    public boolean showDebitAndCredit() {
        return "Account".equals(dimensionNumber);
    }

    /** Whether the dimension's members can have custom properties. */
    public boolean canShowCustomProperty() {
        return CustomPropertyUtils.hasCustomProperty(dimensionNumber);
    }

    /** The selected ids as list rows' primary keys. */
    public Object[] selectedListRows() {
        // Null selectIds yields an empty array rather than null.
        if (selectIds == null) {
            return new Object[0];
        }
        Object[] rows = new Object[selectIds.size()];
        for (int i = 0; i < rows.length; i++) {
            String id = selectIds.get(i);
            // Strings of digits with an optional leading minus become Long and others stay
            // strings: ["1001", "-5", "A01"] gives [1001L, -5L, "A01"]. A digit string beyond the
            // long range makes Long.valueOf throw NumberFormatException.
            rows[i] = id.matches("-?\\d+") ? (Object) Long.valueOf(id) : id;
        }
        return rows;
    }

    public void setPermType(DimMembPermType permType) {
        this.permType = permType;
    }

    public void setRangeType(F7RangeTypeEnum rangeType) {
        this.rangeType = rangeType;
    }

    /** The ranges offered when the range type is CUSTOMIZE: range indexes as text. */
    public void setCusRange(List<String> cusRange) {
        this.cusRange = cusRange;
    }

    public RangeEnum getDefRangeValue() {
        return defRangeValue;
    }

    public void setDefRangeValue(RangeEnum defRangeValue) {
        this.defRangeValue = defRangeValue;
    }

    public ShowTypeEnum getShowType() {
        return showType;
    }

    public void setShowType(ShowTypeEnum showType) {
        this.showType = showType;
    }

    /** A serialized QFilter added to the custom filters. */
    public void setCustomFilters(String serializedFilter) {
        // Each call adds one more parsed filter to the custom filters and replaces none; null or
        // empty text is ignored.
        if (serializedFilter != null && !serializedFilter.isEmpty()) {
            addCustomFilter(filterOf(com.alibaba.fastjson.JSON.parseObject(serializedFilter)));
        }
    }

    /** A filter back from its serialized form (property, cp, value, nests of op and filter). */
    private static QFilter filterOf(Map<String, Object> map) {
        // A JSON array value is copied into an ArrayList with the same elements before it goes
        // into the QFilter.
        Object value = map.get("value");
        if (value instanceof com.alibaba.fastjson.JSONArray) {
            value = new ArrayList<>((com.alibaba.fastjson.JSONArray) value);
        }
        QFilter filter = new QFilter((String) map.get("property"), (String) map.get("cp"), value);
        Object nests = map.get("nests");
        // Each nest is an object with "op" and "filter". The inner filter is rebuilt recursively,
        // then joined with or when op is "OR" in any case, and with and otherwise, a missing op
        // included. Number = "A" with a nest {op: "or", filter: number = "B"} gives number = "A"
        // or number = "B". A nest without a filter ends in a NullPointerException in the recursive
        // call.
        if (nests instanceof List) {
            for (Object item : (List<?>) nests) {
                @SuppressWarnings("unchecked")
                Map<String, Object> nest = (Map<String, Object>) item;
                @SuppressWarnings("unchecked")
                QFilter joined = filterOf((Map<String, Object>) nest.get("filter"));
                if ("OR".equalsIgnoreCase(String.valueOf(nest.get("op")))) {
                    filter.or(joined);
                } else {
                    filter.and(joined);
                }
            }
        }
        return filter;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    /** Whether the id names a view of the dimension's members (eb_dimensionview). */
    public boolean queryView(Long viewId) {
        // Reads its argument, not the viewId field; null or 0 returns false without a query.
        return viewId != null && viewId != 0L
                && QueryServiceHelper.exists("eb_dimensionview", new QFilter("id", "=", viewId).toArray());
    }

    /**
     * The member ranges the user may pick: the custom ones (CUSTOMIZE), only the member and all
     * below it (MINI), or every range (ALL, the default).
     */
    public List<ComboItem> getRangeItems() {
        List<RangeEnum> ranges = new ArrayList<>();
        // A CUSTOMIZE type with a null cusRange falls through to the last branch and offers every
        // range.
        F7RangeTypeEnum type = rangeType == null ? F7RangeTypeEnum.ALL : rangeType;
        if (type == F7RangeTypeEnum.CUSTOMIZE && cusRange != null) {
            for (String index : cusRange) {
                // Unknown indexes are skipped. Items keep the order of cusRange, and an index
                // listed twice gives two items.
                RangeEnum range = RangeEnum.getRangeByVal(index);
                if (range != null) {
                    ranges.add(range);
                }
            }
        } else if (type == F7RangeTypeEnum.MINI) {
            ranges.add(RangeEnum.ONLY);
            ranges.add(RangeEnum.ALL);
        } else {
            // Offers every constant in declaration order whose index maps back to itself through
            // getRangeByVal. When two constants share an index, only the one getRangeByVal returns
            // is offered.
            for (RangeEnum range : RangeEnum.values()) {
                if (RangeEnum.getRangeByVal(range.getIndex()) == range) {
                    ranges.add(range);
                }
            }
        }
        // Each item shows the range's name and carries its index as text, the same form cusRange
        // uses.
        List<ComboItem> items = new ArrayList<>();
        for (RangeEnum range : ranges) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(range.getName()));
            item.setValue(String.valueOf(range.getIndex()));
            items.add(item);
        }
        return items;
    }

    /** Whether some member of the model in the entity has a show number of its own. */
    public boolean isShowShowNumber(String entity) {
        // A null or empty entity returns false without a query.
        if (entity == null || entity.isEmpty()) {
            return false;
        }
        // Reads the model's rows in the entity until the first hit. A blank shownumber, or one
        // equal to number, does not count: number "A01" with shownumber "A01" is passed over,
        // while shownumber "X" returns true.
        for (DynamicObject row : QueryServiceHelper.query(entity, "number,shownumber",
                new QFilter("model", "=", modelId).toArray())) {
            String showNumber = row.getString("shownumber");
            if (showNumber != null && !showNumber.isEmpty() && !showNumber.equals(row.getString("number"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The filters of the members shown: the model and dimension, the view when the F7 shows one,
     * the hidden numbers left out, disabled members unless shown, and the custom filters.
     */
    public QFBuilder filters() {
        // Builds a new builder on each call from the current state. The custom filter lists are
        // read, not emptied, so repeated calls give the same conditions. A null or zero dimension
        // id adds no dimension condition, leaving the model as the only required one.
        QFBuilder builder = new QFBuilder("model", "=", modelId);
        if (dimensionId != null && dimensionId != 0L) {
            builder.add("dimension", "=", dimensionId);
        }
        if (view && viewId != null && viewId != 0L) {
            builder.add("view", "=", viewId);
        }
        if (hideNumbers != null && !hideNumbers.isEmpty()) {
            builder.add("number", "not in", hideNumbers);
        }
        if (Boolean.FALSE.equals(showDisable)) {
            builder.add("disable", "!=", Boolean.TRUE);
        }
        builder.add(customFilters);
        builder.add(customCommFilters);
        return builder;
    }

    /** The filters of the list: those of the members, and the permitted members when checked. */
    public QFBuilder listFilter() {
        QFBuilder builder = filters();
        // Null permissionIds means no restriction, while a non-null set, even an empty one, adds
        // an "id in" condition on it.
        if (permissionIds != null) {
            builder.add(pkField(), "in", permissionIds);
        }
        return builder;
    }

    private Map<Long, Integer> rangeLevel;
    private Set<Long> excludeMemberIds;
    private boolean showSysVar;

    /** The level chosen with a level range, by member id. */
    public Map<Long, Integer> getRangeLevel() {
        return rangeLevel;
    }

    public void setRangeLevel(Map<Long, Integer> rangeLevel) {
        this.rangeLevel = rangeLevel;
    }

    /** The members taken out of the selection (shown with "exclude" checked). */
    public Set<Long> getExcludeMemberIds() {
        return excludeMemberIds;
    }

    public void setExcludeMemberIds(Set<Long> excludeMemberIds) {
        this.excludeMemberIds = excludeMemberIds;
    }

    /** Whether the system variable "current member" of the entity dimension is offered. */
    public boolean isShowSysVar() {
        return showSysVar;
    }

    public void setShowSysVar(boolean showSysVar) {
        this.showSysVar = showSysVar;
    }

    /** The model's dimensions and members (not part of the parameter's text). */
    @JSONField(serialize = false, deserialize = false)
    public IModelCacheHelper getModelCacheHelper() {
        // Looked up anew on each call with the current modelId, so it follows a later setModelId.
        return ModelCacheContext.getOrCreate(modelId);
    }

    /** The custom property values of the model's members (not part of the parameter's text). */
    @JSONField(serialize = false, deserialize = false)
    public MemberPropCache getPropCache() {
        // Like the model cache, looked up per call with the current model id.
        return MemberPropCacheService.getOrCreate(modelId);
    }
}
