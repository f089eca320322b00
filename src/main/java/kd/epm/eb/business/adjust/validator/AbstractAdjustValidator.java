package kd.epm.eb.business.adjust.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.AdjustBillStateEnum;
import kd.epm.eb.common.enums.EbAdjBillTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The checks of an adjustment bill (eb_adjustbill, bgm_adjustbill and their transfer bills
 * eb_adjpstbill, bgm_adjpstbill) before it is saved or submitted, on its page or from its list:
 * its header and rows filled in, the user's write permission on its rows' members, its
 * organisations, its adjustment rule's internal company range, the reasons of its adjustments.
 * The source gives the bill; the checks read its grid (entryentity: a row's members in adj<key>
 * fields, the periods in numbered column groups adj<period>1, adjadjustdata1, ...).
 */
public abstract class AbstractAdjustValidator {
    static final String GRID = "entryentity";
    static final String DETAIL = "adjdetailentity";
    static final String ADJ = "adj";
    /** The amounts of a period's column group. */
    static final Set<String> AMOUNTS = new HashSet<>(Arrays.asList("limitbalanceshow", "limitbalance", "budgetbalance",
            "budgetdata", "adjustdata", "finaldata"));
    /** How many user-defined dimensions a bill's row may have (its columns customdim1 ... customdim50). */
    private static final int CUSTOM_DIMS = 50;
    private static final String CUSTOM_DIM = "customdim";
    private static final String PROJECT = "epm-eb-business";

    protected final IAdjustValidatorSource source;
    protected final String operation;

    protected AbstractAdjustValidator(IAdjustValidatorSource source, String operation) {
        this.source = source;
        this.operation = operation;
    }

    /**
     * The keys of a row's members (the grid's fields less "adj", the detail's fields): the
     * organisation and the account, for a bill not of an expense budget the metric and the internal
     * company, then the user-defined dimensions' columns.
     */
    public static List<String> getEntityKeys(boolean isEb) {
        List<String> keys = new ArrayList<>(CUSTOM_DIMS + 4);
        keys.add(SysDimensionEnum.Entity.getNumber());
        keys.add(SysDimensionEnum.Account.getNumber());
        if (!isEb) {
            keys.add(SysDimensionEnum.Metric.getNumber());
            keys.add(SysDimensionEnum.InternalCompany.getNumber());
        }
        for (int i = 1; i <= CUSTOM_DIMS; i++) {
            keys.add(CUSTOM_DIM + i);
        }
        return keys;
    }

    /** The fields of a period's column group: the period (of an expense budget "period"), its balances and amounts, reason, beyond. */
    public static String[] getPeriodGroupKeys(boolean isEb) {
        return new String[]{isEb ? "period" : "budgetperiod", "limitbalanceshow", "limitbalance", "budgetbalance",
            "budgetdata", "adjustdata", "finaldata", "adjexplain", "beyond"};
    }

    /** The type of the bill: its billtype, an adjustment ("1") when it has none. */
    public static String getFormType(IAdjustValidatorSource source) {
        Object type = source.getValue("billtype");
        return type == null || type.toString().isEmpty() ? EbAdjBillTypeEnum.adjust.getNumber() : type.toString();
    }

    /** The checks of the source's bill for the operation (save, submit, adjustcheck, import, other). */
    public static AbstractAdjustValidator getInstance(IAdjustValidatorSource source, String operation) {
        return of(source.isExpenseBudget(), source, operation);
    }

    private static AbstractAdjustValidator of(boolean isEb, IAdjustValidatorSource source, String operation) {
        return isEb ? new ExpenseValidator(source, operation) : new OverallValidator(source, operation);
    }

    /** The header's field of the selected periods. */
    protected abstract String periodsField();

    /** The header's fields that must be filled (besides the model and the periods), with their captions. */
    protected abstract Map<String, String> headFields();

    /** Whether the row's user-defined dimensions are those of its account's data set (else all the bill's). */
    protected abstract boolean customDimsByDataset();

    /** Whether the header is filled: the model, the fields of headFields and at least one period. */
    public boolean billHeadOver() {
        if (!isSet(source.getModelId())) {
            return false;
        }
        for (String field : headFields().keySet()) {
            if (source.getValue(field) == null) {
                return false;
            }
        }
        return !periods().isEmpty();
    }

    /** Before a save or submit: a model (and a business model) chosen, the bill still saved or not passed; null when so, else the message. */
    public String beforeCheck() {
        if (!isSet(source.getModelId())) {
            return ResManager.loadKDString("请先选择体系。", "AbstractAdjustValidator_0", PROJECT);
        }
        if (headFields().containsKey("bizmodel") && !isSet(source.getBizModelId())) {
            return ResManager.loadKDString("请选择业务模型。", "AbstractAdjustValidator_1", PROJECT);
        }
        Object status = source.getValue("billstatus");
        if (status != null && !AdjustBillStateEnum.SAVE.getShortNumber().equals(status)
                && !AdjustBillStateEnum.NOPASS.getShortNumber().equals(status)) {
            return ResManager.loadKDString("只能保存或提交“暂存”或“审核不通过”的单据。", "AbstractAdjustValidator_2", PROJECT);
        }
        return null;
    }

    /**
     * What must be filled: the header's fields, the periods, at least one row, each row's members,
     * an adjustment that is not 0. Null when all is filled, else the messages.
     */
    public List<String> checkMustInput() {
        List<String> errors = new ArrayList<>(4);
        headFields().forEach((field, caption) -> {
            if (source.getValue(field) == null) {
                errors.add(ResManager.loadResFormat("请填写“%1”。", "AbstractAdjustValidator_3", PROJECT, caption));
            }
        });
        if (periods().isEmpty()) {
            errors.add(ResManager.loadKDString("请选择期间。", "AbstractAdjustValidator_4", PROJECT));
        }
        DynamicObjectCollection rows = source.getEntryEntity(GRID);
        if (rows.isEmpty()) {
            errors.add(ResManager.loadKDString("请填写调整明细。", "AbstractAdjustValidator_5", PROJECT));
            return errors;
        }
        boolean adjusted = false;
        for (int i = 0; i < rows.size(); i++) {
            List<String> missing = missingMembers(rows.get(i));
            if (!missing.isEmpty()) {
                errors.add(ResManager.loadResFormat("第%1行请填写%2。", "AbstractAdjustValidator_6", PROJECT, i + 1, String.join("、", missing)));
            }
            for (int column = 1; column <= periods().size(); column++) {
                adjusted |= rows.get(i).getBigDecimal("adjadjustdata" + column).signum() != 0;
            }
        }
        if (!adjusted) {
            errors.add(ResManager.loadKDString("调整数不能全部为0。", "AbstractAdjustValidator_7", PROJECT));
        }
        return errors.isEmpty() ? null : errors;
    }

    /**
     * The user's write permission on each row's members (and the header's version, data type and
     * change type) of the dimensions the model controls: a row without it has its adjustments locked.
     * The messages of the rows without permission (none: empty).
     */
    public List<String> checkDimPerm() {
        List<String> errors = new ArrayList<>(4);
        Long modelId = source.getModelId();
        if (!isSet(modelId)) {
            return errors;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<String> controlled = DimMembPermUtil.getPermControlDim(modelId).stream().map(BaseCache::getNumber).collect(Collectors.toList());
        List<String> customDims = new ArrayList<>(8);
        List<String> permDims = new ArrayList<>(8);
        List<Dimension> dimensions = isSet(source.getBizModelId()) ? modelCache.getDimensionListByBusModel(source.getBizModelId())
                : modelCache.getDimensionList();
        for (Dimension dimension : dimensions) {
            if (!dimension.isPreset()) {
                customDims.add(dimension.getNumber());
            }
            if (controlled.contains(dimension.getNumber())) {
                permDims.add(dimension.getNumber());
            }
        }
        if (permDims.isEmpty()) {
            return errors;
        }
        DimMemberPermChecker checker = DimMembPermHelper.getPermChecker(modelId, source.getBizModelId(), permDims,
                UserUtils.getUserId(), DimMembPermType.WRITE);
        DynamicObjectCollection rows = source.getEntryEntity(GRID);
        for (int i = 0; i < rows.size(); i++) {
            Map<String, MemberItem> members = new LinkedHashMap<>(8);
            List<String> numbers = new ArrayList<>(8);
            for (String dim : permDims) {
                Object member = HEAD_DIMS.contains(dim) ? source.getValue(dim.toLowerCase())
                        : SysDimensionEnum.getEnumByNumber(dim) == null ? rows.get(i).get(ADJ + CUSTOM_DIM + (customDims.indexOf(dim) + 1))
                        : rows.get(i).get(ADJ + dim.toLowerCase());
                if (member instanceof DynamicObject) {
                    members.put(dim, new MemberItem(true, ((DynamicObject) member).getLong("id")));
                    numbers.add(((DynamicObject) member).getString("number"));
                }
            }
            boolean allowed = checker.check(members);
            for (int column = 1; column <= periods().size(); column++) {
                source.setEnable(allowed, i, "adjadjustdata" + column, "adjfinaldata" + column);
            }
            if (!allowed) {
                errors.add(ResManager.loadResFormat("第%1行维度组合%2无权，对应数据已锁定。", "AbstractAdjustValidator_8", PROJECT,
                        i + 1, String.join(",", numbers)));
            }
        }
        return errors;
    }

    /** The dimensions whose members the header gives every row. */
    private static final Set<String> HEAD_DIMS = new HashSet<>(Arrays.asList(SysDimensionEnum.Version.getNumber(),
            SysDimensionEnum.DataType.getNumber(), SysDimensionEnum.ChangeType.getNumber()));

    /** Whether the bill's adjustment rule fits its type as to the internal company; null when so, else the message. */
    public String checkAdjustRuleIc() {
        return AdjustHelper.checkAdjustRuleIc(source);
    }

    /** Whether the rows name no internal company while the bill does not adjust it; null when so, else the message. */
    public String checkEntryIC() {
        return AdjustHelper.checkEntryIC(source);
    }

    /**
     * Whether the user holds the permission of the bill's form (entityNumber) in the application on
     * each organisation of the rows (the organisation of an organisation member's number); throws
     * the message when not.
     */
    public void checkOrgPerm(String entityNumber, String appId) {
        Set<String> numbers = new LinkedHashSet<>(8);
        for (DynamicObject row : source.getEntryEntity(GRID)) {
            DynamicObject entity = row.getDynamicObject(ADJ + SysDimensionEnum.Entity.getNumber().toLowerCase());
            if (entity != null) {
                numbers.add(entity.getString("number"));
            }
        }
        if (numbers.isEmpty()) {
            return;
        }
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(UserUtils.getUserId(), appId, entityNumber, null);
        if (perm.hasAllOrgPerm()) {
            return;
        }
        List<String> refused = new ArrayList<>(4);
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number,name", new QFilter("number", "in", numbers).toArray())) {
            if (!perm.getHasPermOrgs().contains(org.getLong("id"))) {
                refused.add(org.getString("name"));
            }
        }
        if (!refused.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("没有组织“%1”的单据提交权限。", "AbstractAdjustValidator_9", PROJECT,
                    String.join("、", refused)));
        }
    }

    /**
     * Whether each adjustment that is not 0 has its reason, unless the bill's own reason
     * (adjustreason) covers them all; null when so, else the message naming the rows and periods.
     */
    public String checkAdjustReason() {
        Object reason = source.getValue("adjustreason");
        if (reason != null && !reason.toString().trim().isEmpty()) {
            return null;
        }
        List<String> cells = new ArrayList<>(4);
        DynamicObjectCollection rows = source.getEntryEntity(GRID);
        DynamicObjectCollection periods = periods();
        for (int i = 0; i < rows.size(); i++) {
            for (int column = 1; column <= periods.size(); column++) {
                DynamicObject row = rows.get(i);
                String explain = row.getString("adjadjexplain" + column);
                if (row.getBigDecimal("adjadjustdata" + column).signum() != 0 && (explain == null || explain.trim().isEmpty())) {
                    cells.add(ResManager.loadResFormat("第%1行“%2”", "AbstractAdjustValidator_10", PROJECT, i + 1,
                            periods.get(column - 1).getString("fbasedataid.name")));
                }
            }
        }
        return cells.isEmpty() ? null : ResManager.loadResFormat("%1的调整数未填写调整原因，请填写调整原因或单据的调整说明。",
                "AbstractAdjustValidator_11", PROJECT, String.join("、", cells));
    }

    /**
     * Checks the bills of a list (the source an AdjustBillOpValidator) each in turn as their pages
     * check them before a submit; the messages of the bills that fail, by bill number.
     */
    public Map<String, String> validateList(boolean isEb, DynamicObject[] bills) {
        Map<String, String> errors = new LinkedHashMap<>(8);
        AbstractAdjustValidator checks = of(isEb, source, operation);
        for (DynamicObject bill : bills) {
            ((AdjustBillOpValidator) source).setBill(bill);
            source.convertToAdjustEntity(false);
            List<String> messages = new ArrayList<>(4);
            addIfAny(messages, checks.beforeCheck());
            addIfAny(messages, checks.checkAdjustRuleIc());
            addIfAny(messages, checks.checkEntryIC());
            List<String> mustInput = checks.checkMustInput();
            if (mustInput != null) {
                messages.addAll(mustInput);
            }
            messages.addAll(checks.checkDimPerm());
            addIfAny(messages, checks.checkAdjustReason());
            if (!messages.isEmpty()) {
                String billNo = bill.getString("billno");
                errors.put(billNo, ResManager.loadResFormat("单据（%1）%2", "AbstractAdjustValidator_12", PROJECT, billNo, String.join(" ", messages)));
            }
        }
        return errors;
    }

    private static void addIfAny(List<String> messages, String message) {
        if (message != null && !message.isEmpty()) {
            messages.add(message);
        }
    }

    /** The header's selected periods. */
    protected DynamicObjectCollection periods() {
        Object periods = source.getValue(periodsField());
        return periods instanceof DynamicObjectCollection ? (DynamicObjectCollection) periods : new DynamicObjectCollection();
    }

    /**
     * The names of the dimensions whose member the row lacks: the organisation, the account, the
     * metric (not of an expense budget), the user-defined dimensions (those of the account's data
     * set, or all the bill's), the internal company when the bill adjusts it and the data set has it.
     */
    protected List<String> missingMembers(DynamicObject row) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(source.getModelId());
        Map<String, String> required = new LinkedHashMap<>(8);
        for (String key : getEntityKeys(source.isExpenseBudget())) {
            if (!key.startsWith(CUSTOM_DIM) && !SysDimensionEnum.InternalCompany.getNumber().equals(key)) {
                required.put(ADJ + key.toLowerCase(), dimName(modelCache, key));
            }
        }
        DynamicInfoCollection customDims = source.getCustomDimsInfoCache();
        DynamicObject account = row.getDynamicObject("adjaccount");
        Member accountMember = account == null ? null : modelCache.getMember(SysDimensionEnum.Account.getNumber(), 0L, account.getLong("id"));
        Long datasetId = accountMember == null ? null : accountMember.getDatasetId();
        if (customDimsByDataset() && datasetId != null) {
            customDims = AdjustHelper.getRowCustomDimInfo(customDims, source.getModelId(), datasetId);
        }
        if (!customDimsByDataset() || datasetId != null) {
            for (DynamicInfoCollection.InfoObject info : customDims.getValues()) {
                required.put((String) info.getValueByPropName("controlkey"), (String) info.getValueByPropName("name"));
            }
        }
        if (source.isShowIC() && datasetId != null && AdjustHelper.isHasInternalCompany(source.getModelId(), datasetId)) {
            required.put("adjinternalcompany", dimName(modelCache, SysDimensionEnum.InternalCompany.getNumber()));
        }
        List<String> missing = new ArrayList<>(4);
        required.forEach((field, name) -> {
            if (row.get(field) == null) {
                missing.add(name);
            }
        });
        return missing;
    }

    private static String dimName(IModelCacheHelper modelCache, String number) {
        Dimension dimension = modelCache.getDimension(number);
        return dimension == null ? number : dimension.getName();
    }

    private static boolean isSet(Long id) {
        return id != null && id != 0L;
    }

    /** The checks of a bill of a budget management model: a business model, its periods budgetperiods, rows by data set. */
    static class OverallValidator extends AbstractAdjustValidator {
        OverallValidator(IAdjustValidatorSource source, String operation) {
            super(source, operation);
        }

        @Override
        protected String periodsField() {
            return "budgetperiods";
        }

        @Override
        protected Map<String, String> headFields() {
            Map<String, String> fields = new LinkedHashMap<>(8);
            fields.put("bizmodel", ResManager.loadKDString("业务模型", "AbstractAdjustValidator_13", PROJECT));
            fields.put("version", ResManager.loadKDString("版本", "AbstractAdjustValidator_14", PROJECT));
            fields.put("datatype", ResManager.loadKDString("数据类型", "AbstractAdjustValidator_15", PROJECT));
            fields.put("changetype", ResManager.loadKDString("变动类型", "AbstractAdjustValidator_16", PROJECT));
            fields.put("currency", ResManager.loadKDString("币种", "AbstractAdjustValidator_17", PROJECT));
            return fields;
        }

        @Override
        protected boolean customDimsByDataset() {
            return true;
        }
    }

    /** The checks of a bill of an expense budget model: a year, its periods multperiod, all the model's user-defined dimensions. */
    static class ExpenseValidator extends AbstractAdjustValidator {
        ExpenseValidator(IAdjustValidatorSource source, String operation) {
            super(source, operation);
        }

        @Override
        protected String periodsField() {
            return "multperiod";
        }

        @Override
        protected Map<String, String> headFields() {
            Map<String, String> fields = new LinkedHashMap<>(8);
            fields.put("year", ResManager.loadKDString("年度", "AbstractAdjustValidator_18", PROJECT));
            fields.put("version", ResManager.loadKDString("版本", "AbstractAdjustValidator_14", PROJECT));
            fields.put("datatype", ResManager.loadKDString("数据类型", "AbstractAdjustValidator_15", PROJECT));
            fields.put("currency", ResManager.loadKDString("币种", "AbstractAdjustValidator_17", PROJECT));
            return fields;
        }

        @Override
        protected boolean customDimsByDataset() {
            return false;
        }
    }
}
