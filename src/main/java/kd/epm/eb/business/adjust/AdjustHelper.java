package kd.epm.eb.business.adjust;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.service.AdjustBillService;
import kd.epm.eb.business.adjust.service.IAdjustBillService;
import kd.epm.eb.business.adjust.validator.AbstractAdjustValidator;
import kd.epm.eb.business.adjust.validator.IAdjustValidatorSource;
import kd.epm.eb.business.utils.BusinessTipUtils;
import kd.epm.eb.common.adjust.AdjustBillEnum;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * Helpers of budget adjustment bills: the dimensions and views their rows use.
 */
public class AdjustHelper {
    /** The internal company member meaning "no internal company". */
    static final String IC_NONE = "ICNone";
    /** The field of a bill's row that holds the member of a user-defined dimension, less its number. */
    static final String CUSTOM_DIM_FIELD = "customdim";

    private AdjustHelper() {
    }

    /** The data set of an account; 0 when it has none. */
    public static Long getDatasetId(Long accountId) {
        DynamicObject account = QueryServiceHelper.queryOne("epm_accountmembertree", "dataset",
                new QFilter("id", "=", accountId).toArray());
        return account == null ? 0L : account.getLong("dataset");
    }

    /**
     * The view a business model shows the dimension in: the default view of the dimension's view
     * group in the business model (eb_businessmodel.viewentry); 0 for the dimension itself.
     */
    public static Long getDimDefaultViewId(Long modelId, Long bizModelId, String dimNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_businessmodel", "viewentry.viewgroup.defaultview.id",
                new QFilter("model", "=", modelId).and("id", "=", bizModelId)
                        .and("viewentry.dimension.number", "=", dimNumber).toArray());
        return row == null ? 0L : row.getLong("viewentry.viewgroup.defaultview.id");
    }

    /** The view the business model shows organizations in. */
    public static Long getDefaultOrgViewId(Long modelId, Long bizModelId) {
        return getDimDefaultViewId(modelId, bizModelId, SysDimensionEnum.Entity.getNumber());
    }

    /**
     * The user-defined dimensions of the model, by the field a bill keeps each in: customdim1,
     * customdim2, ... in the model's order.
     */
    public static Map<String, Dimension> getCustomDimsByModel(Long modelId) {
        return byCustomDimField(ModelCacheContext.getOrCreate(modelId).getDimensionList());
    }

    /** The user-defined dimensions the business model uses, by the field a bill keeps each in (customdim1, ...). */
    public static Map<String, Dimension> getCustomDimsByBizModel(Long modelId, Long bizModelId) {
        return byCustomDimField(ModelCacheContext.getOrCreate(modelId).getDimensionListByBusModel(bizModelId));
    }

    private static Map<String, Dimension> byCustomDimField(List<Dimension> dimensions) {
        Map<String, Dimension> result = new LinkedHashMap<>(8);
        int field = 1;
        for (Dimension dimension : dimensions) {
            if (!dimension.isPreset()) {
                result.put(CUSTOM_DIM_FIELD + field++, dimension);
            }
        }
        return result;
    }

    /** Those of the given user-defined dimensions that the data set has. */
    public static Map<String, Dimension> getCustomDimsByDataset(Long modelId, Long datasetId, Map<String, Dimension> customDims) {
        Map<String, Dimension> result = new LinkedHashMap<>(8);
        if (customDims == null) {
            return result;
        }
        Map<String, Dimension> ofDataset = ModelCacheContext.getOrCreate(modelId).getDimensionMap(datasetId);
        for (Map.Entry<String, Dimension> entry : customDims.entrySet()) {
            if (ofDataset.containsKey(entry.getValue().getNumber())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** Whether the internal company text names any member but ICNone. */
    public static boolean hasNotICNone(String internalCompany) {
        if (internalCompany == null || internalCompany.trim().isEmpty()) {
            return false;
        }
        for (String number : internalCompany.split("[,;]")) {
            if (!number.trim().isEmpty() && !IC_NONE.equals(number.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the data set has the internal company dimension. */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId) {
        return ModelCacheContext.getOrCreate(modelId).getDimensionMap(datasetId)
                .containsKey(SysDimensionEnum.InternalCompany.getNumber());
    }

    /** isHasInternalCompany, remembered per data set in the map. */
    public static boolean isHasInternalCompany(Long modelId, Long datasetId, Map<Long, Boolean> known) {
        return known.computeIfAbsent(datasetId, id -> isHasInternalCompany(modelId, id));
    }

    /**
     * The entity numbers that one entry of an adjustment rule's entity range stands for, in the
     * view. An entry is "number!!scope!!name", or "number!!type!!scope!!name" where a property
     * entry (type 1) has the number "property!value" and stands for the members holding it.
     */
    public static Set<String> getEntityMembersByAdjustRule(IModelCacheHelper modelCache, MemberPropCache propCache,
            String entry, Long viewId) {
        return entryMembers(modelCache, propCache, SysDimensionEnum.Entity.getNumber(), entry, viewId);
    }

    /**
     * The accounts that the rule's rows allow for the entity: those of each row whose entity range
     * holds the entity (or that has none); null when such a row has no account range (any account).
     */
    public static Set<String> getAccountMembersByAdjustRule(IModelCacheHelper modelCache, MemberPropCache propCache,
            DynamicObjectCollection ruleDetails, String entityNumber, Long viewId) {
        Set<String> accounts = new LinkedHashSet<>(16);
        for (DynamicObject detail : ruleDetails) {
            if (!inRange(modelCache, propCache, SysDimensionEnum.Entity.getNumber(), rangeOf(detail, "entity"), entityNumber, viewId)) {
                continue;
            }
            String accountRange = rangeOf(detail, "account");
            if (accountRange == null) {
                return null;
            }
            accounts.addAll(rangeMembers(modelCache, propCache, SysDimensionEnum.Account.getNumber(), accountRange, 0L));
        }
        return accounts;
    }

    /**
     * The members of the dimension that the rule's rows allow for the account: the range in the
     * field of each row whose account range holds the account; null when such a row has no range
     * in the field (any member).
     */
    public static Set<String> getDimMembersByAdjustRule(IModelCacheHelper modelCache, DynamicObjectCollection ruleDetails,
            String accountNumber, String field, String dimNumber, Long viewId) {
        Set<String> members = new LinkedHashSet<>(16);
        for (DynamicObject detail : ruleDetails) {
            if (!inRange(modelCache, MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId()), SysDimensionEnum.Account.getNumber(), rangeOf(detail, "account"), accountNumber, 0L)) {
                continue;
            }
            String range = rangeOf(detail, field);
            if (range == null) {
                return null;
            }
            members.addAll(rangeMembers(modelCache, MemberPropCacheService.getOrCreate(modelCache.getModelobj().getId()), dimNumber, range, viewId));
        }
        return members;
    }

    /** The row's range in the field; null when it has none. */
    private static String rangeOf(DynamicObject detail, String field) {
        String range = detail.containsProperty(field) ? detail.getString(field) : null;
        return range == null || range.trim().isEmpty() ? null : range;
    }

    /** Whether the range (";" separated entries; none: everything) holds the member. */
    private static boolean inRange(IModelCacheHelper modelCache, MemberPropCache propCache, String dimNumber, String range,
            String memberNumber, Long viewId) {
        return range == null || rangeMembers(modelCache, propCache, dimNumber, range, viewId).contains(memberNumber);
    }

    private static Set<String> rangeMembers(IModelCacheHelper modelCache, MemberPropCache propCache, String dimNumber,
            String range, Long viewId) {
        Set<String> numbers = new LinkedHashSet<>(16);
        for (String entry : range.split(";")) {
            if (!entry.trim().isEmpty()) {
                numbers.addAll(entryMembers(modelCache, propCache, dimNumber, entry, viewId));
            }
        }
        return numbers;
    }

    private static Set<String> entryMembers(IModelCacheHelper modelCache, MemberPropCache propCache, String dimNumber,
            String entry, Long viewId) {
        String[] parts = entry.split("!!");
        boolean typed = parts.length > 3;
        if (typed && RangeF7PropertyCataEnum.Property.getIndex().equals(parts[1])) {
            return MemberPropCache.getMembersByPropValues(propCache, dimNumber, parts[0]);
        }
        Set<String> numbers = new LinkedHashSet<>(16);
        int range = parts.length > 1 ? Integer.parseInt(parts[typed ? 2 : 1]) : RangeEnum.ONLY.getIndex();
        List<Member> members = modelCache.getMember(dimNumber, viewId == null ? 0L : viewId, parts[0], range);
        if (members != null) {
            members.forEach(member -> numbers.add(member.getNumber()));
        }
        return numbers;
    }

    /** The columns of the user-defined dimensions that an adjustment page shows. */
    static final String[] CUSTOM_DIM_PROPS = {"id", "number", "name", "controlkey", "defMemberId"};
    static final String CUSTOM_DIM_KEY = "adjcustomdim";

    /**
     * The user-defined dimensions of the business model (none given: of the model) as an
     * adjustment page shows them: each its id, number, name, the column it takes (adjcustomdim1,
     * 2, ... in order) and its default member (its "none" member; "" when it has none).
     */
    public static DynamicInfoCollection buildCustomDimInfo(Long modelId, Long bizModelId) {
        Map<String, Dimension> dims = bizModelId == null || bizModelId == 0L ? getCustomDimsByModel(modelId)
                : getCustomDimsByBizModel(modelId, bizModelId);
        DynamicInfoCollection info = new DynamicInfoCollection(CUSTOM_DIM_KEY, CUSTOM_DIM_PROPS);
        int column = 1;
        for (Dimension dimension : dims.values()) {
            Member none = dimension.getNoneNumber() == null ? null : dimension.getMember(dimension.getNoneNumber());
            info.addInfo(new Object[]{String.valueOf(dimension.getId()), dimension.getNumber(), dimension.getName(),
                CUSTOM_DIM_KEY + column++, none == null ? "" : String.valueOf(none.getId())});
        }
        return info;
    }

    public static DynamicInfoCollection buildCustomDimInfo(Long modelId) {
        return buildCustomDimInfo(modelId, null);
    }

    /** Those of the page's user-defined dimensions that the data set has, with their columns. */
    public static DynamicInfoCollection getRowCustomDimInfo(DynamicInfoCollection customDims, Long modelId, Long datasetId) {
        Set<String> ofDataset = new HashSet<>(16);
        getCustomDimsByDataset(modelId, datasetId, getCustomDimsByModel(modelId)).values().forEach(dim -> ofDataset.add(dim.getNumber()));
        DynamicInfoCollection info = new DynamicInfoCollection(customDims.getName(), customDims.getProps().toArray(new String[0]));
        for (DynamicInfoCollection.InfoObject row : customDims.getValues()) {
            if (ofDataset.contains((String) row.getValueByPropName("number"))) {
                Object[] values = new Object[customDims.getProps().size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.getValueByPropName(customDims.getProps().get(i));
                }
                info.addInfo(values);
            }
        }
        return info;
    }

    /**
     * The budget periods a rolling data type may be adjusted in: when the data type's number
     * begins with a budget period's number (its first ten characters), that period and those after
     * it; for any other data type none (no limit).
     */
    public static Set<String> getBudgetPeriodNumbers(Long modelId, String dataTypeNumber) {
        Set<String> numbers = new LinkedHashSet<>(16);
        if (dataTypeNumber == null || dataTypeNumber.length() < ROLLING_PREFIX_LENGTH) {
            return numbers;
        }
        String first = dataTypeNumber.substring(0, ROLLING_PREFIX_LENGTH);
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Dimension period = cache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        if (period == null || period.getMember(first) == null) {
            return numbers;
        }
        for (Member member : period.getAllMembers()) {
            if (member.getNumber().compareTo(first) >= 0) {
                numbers.add(member.getNumber());
            }
        }
        return numbers;
    }

    /** The length of a budget period's number that begins a rolling data type's number. */
    static final int ROLLING_PREFIX_LENGTH = 10;

    /** The budget an adjustment bill of the kind reads (one service serves both kinds: the bill holds what differs). */
    public static IAdjustBillService getInstance(AdjustBillEnum kind) {
        return new AdjustBillService();
    }

    /**
     * Whether the balance is of the compared cell: the same organisation, account, period, metric
     * and internal company, and the same member of each of the page's user-defined dimensions
     * (those the cell names).
     */
    public static boolean isDimMemberSame(IBudgetBalance balance, CompareDataPojo compareData, DynamicInfoCollection customDims) {
        List<String> dims = new ArrayList<>(16);
        dims.add(SysDimensionEnum.Entity.getNumber());
        dims.add(SysDimensionEnum.Account.getNumber());
        dims.add(SysDimensionEnum.BudgetPeriod.getNumber());
        dims.add(SysDimensionEnum.Metric.getNumber());
        dims.add(SysDimensionEnum.InternalCompany.getNumber());
        for (Object number : customDims.getAllValOfOneProp("number")) {
            dims.add((String) number);
        }
        for (String dim : dims) {
            String number = compareData.getMembers().get(dim);
            if (number == null) {
                continue;
            }
            kd.epm.eb.common.model.Member member = balance.getMember(true, dim);
            if (member == null || !number.equals(member.getNumber())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The rows of a bill's entry by their members: the ids of the members that the fields named by
     * entryEntityKeys hold, joined ("," between them; "" for a field without one). A later row of
     * the same members takes the place of an earlier one.
     */
    public static Map<Object, DynamicObject> getCacheDynamicObject(DynamicObjectCollection adjdetail, List<String> entryEntityKeys) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>(adjdetail.size());
        for (DynamicObject row : adjdetail) {
            StringJoiner key = new StringJoiner(",");
            for (String field : entryEntityKeys) {
                Object value = row.containsProperty(field) ? row.get(field) : null;
                key.add(String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value == null ? "" : value));
            }
            rows.put(key.toString(), row);
        }
        return rows;
    }

    /**
     * Whether an adjustment rule's rows (bgm_adjustrule.entryentity: internalcompany) fit bills of
     * the type: a rule that limits the internal company does not fit bills that do not adjust it
     * (isShowIC false). Null when it fits, else the message.
     */
    public static String checkAdjustRuleIc(boolean isShowIC, String billType, DynamicObjectCollection ruleEntries) {
        if (isShowIC || ruleEntries == null) {
            return null;
        }
        for (DynamicObject ruleEntry : ruleEntries) {
            Object ic = ruleEntry.containsProperty("internalcompany") ? ruleEntry.get("internalcompany") : null;
            if (ic != null && !ic.toString().trim().isEmpty()) {
                String billName = "2".equals(billType) ? ResManager.loadKDString("调剂单", "AdjustHelper_1", "epm-eb-business")
                        : ResManager.loadKDString("调整单", "AdjustHelper_2", "epm-eb-business");
                return ResManager.loadResFormat("调整规则设置了往来组织范围，%1未启用调整往来组织。", "AdjustHelper_0", "epm-eb-business", billName);
            }
        }
        return null;
    }

    /** Whether rows of bills of the type may repeat a combination of members (the model's control parameter). */
    public static boolean isAllowSameDim(Long modelId, String billType) {
        return ControlParamsSettingUtil.isAllowSameDim(modelId, billType);
    }

    /** checkAdjustRuleIc of the bill's adjustment rule (bgm_adjustrule.entryentity); null when it has none. */
    public static String checkAdjustRuleIc(IAdjustValidatorSource source) {
        Long ruleId = source.getAdjustRuleId();
        if (ruleId == null || ruleId == 0L) {
            return null;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "bgm_adjustrule");
        return rule == null ? null : checkAdjustRuleIc(source, rule.getDynamicObjectCollection("entryentity"));
    }

    /** checkAdjustRuleIc of these rows of an adjustment rule for the source's bill. */
    public static String checkAdjustRuleIc(IAdjustValidatorSource source, DynamicObjectCollection ruleEntries) {
        return checkAdjustRuleIc(source.isShowIC(), AbstractAdjustValidator.getFormType(source), ruleEntries);
    }

    /**
     * Whether the bill's rows (its grid, entryentity: adjinternalcompany) name no internal company
     * but ICNone while the bill does not adjust it; null when so, else the message naming the
     * parameter (getParamString).
     */
    public static String checkEntryIC(IAdjustValidatorSource source) {
        if (source.isShowIC()) {
            return null;
        }
        for (DynamicObject row : source.getEntryEntity("entryentity")) {
            DynamicObject ic = row.getDynamicObject("adjinternalcompany");
            if (ic != null && !IC_NONE.equals(ic.getString("number"))) {
                return BusinessTipUtils.adjustICEntry(getParamString(source));
            }
        }
        return null;
    }

    /** The parameter that turns the adjustment of the internal company on or off for the source's bills. */
    public static String getParamString(IAdjustValidatorSource source) {
        return ParamEnum.BG090.name();
    }
}

