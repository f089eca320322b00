package kd.epm.eb.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.BgControlSettingTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RuleControlTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.control.eums.ControlOperationEnum;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.impl.model.BudgetBalance;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.olap.impl.store.OlapFactTable;

/**
 * The budget control engine as bills and external systems call it. A bill's control records
 * (t_eb_bgcontrolrecord, one table a business model) hold what it occupied on each budget cell;
 * returning or closing the bill writes off what is left, with a record of the negated amount
 * that refers to the bill (frefbizid). A cell's balance is what the cube holds for it (its budget)
 * less what the bills executed and occupy on it; a cell is controlled when an enabled control rule
 * of the model (eb_bgcontrolrulemain) names its account, or by the model's default rule.
 */
public class BgControlCallerImpl implements IBgControlCaller {
    private static final DBRoute EPM = DBRoute.of("epm");
    static final String RETURN = "return";
    static final String CLOSE = "close";
    /** Columns of a record that are not its budget cell. */
    private static final Set<String> NOT_CELL = Sets.newHashSet("fid", "fbizid", "fbiznumber", "foperation", "famount",
            "frefbizid", "fcreatorid", "fcreatetime", "fserialtextjson");

    /**
     * Returns what the bills still occupy. Each row names a bill (bostype: its entity, id) and may
     * give the amount to return ("amount"); without it all that is left is returned.
     */
    public void returnBudget(List<Map<String, Object>> rows) {
        writeOff(rows, RETURN, null);
    }

    /**
     * Closes the bills: what they still occupy is released for the budget applier (a user's number;
     * blank: none), who is kept with the records.
     */
    public void closeBudget(List<Map<String, Object>> rows, String applierNumber) {
        Long applierId = null;
        if (applierNumber != null && !applierNumber.trim().isEmpty()) {
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter("number", "=", applierNumber.trim()).toArray());
            if (user == null) {
                throw new KDBizException(ResManager.loadResFormat("预算申请人%1不存在。", "BgControlCallerImpl_0", "epm-eb-business", applierNumber));
            }
            applierId = user.getLong("id");
        }
        writeOff(rows, CLOSE, applierId);
    }

    /** Writes off the bills' rows; nothing is written unless every row has something to write off. */
    private void writeOff(List<Map<String, Object>> rows, String operation, Long applierId) {
        List<Object[]> inserts = new ArrayList<>(16);
        Map<String, Map<Map<String, Object>, BigDecimal>> released = new HashMap<>(16);
        List<String> tables = new ArrayList<>(16);
        for (Map<String, Object> row : rows) {
            String entityNumber = row.get("bostype") == null ? null : row.get("bostype").toString();
            String billId = row.get("id") == null ? null : row.get("id").toString();
            if (entityNumber == null || entityNumber.isEmpty() || billId == null || billId.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("单据类型和单据ID不能为空。", "BgControlCallerImpl_1", "epm-eb-business"));
            }
            BigDecimal asked = row.get("amount") == null ? null : new BigDecimal(row.get("amount").toString());
            BigDecimal left = asked;
            int before = inserts.size();
            for (String table : recordTables()) {
                Map<Map<String, Object>, BigDecimal> done = released.computeIfAbsent(table + "/" + entityNumber + "/" + billId, k -> new HashMap<>(16));
                for (Map.Entry<Map<String, Object>, BigDecimal> cell : occupiedCells(table, entityNumber, billId).entrySet()) {
                    if (left != null && left.signum() <= 0) {
                        break;
                    }
                    BigDecimal remaining = cell.getValue().subtract(done.getOrDefault(cell.getKey(), BigDecimal.ZERO));
                    if (remaining.signum() <= 0) {
                        continue;
                    }
                    BigDecimal amount = left == null ? remaining : left.min(remaining);
                    left = left == null ? null : left.subtract(amount);
                    done.merge(cell.getKey(), amount, BigDecimal::add);
                    Map<String, Object> record = new LinkedHashMap<>(cell.getKey());
                    record.put("fid", DB.genGlobalLongId());
                    record.put("fbizid", billId);
                    record.put("fbiznumber", row.get("billno") == null ? billId : row.get("billno").toString());
                    record.put("foperation", operation);
                    record.put("famount", amount.negate());
                    record.put("frefbizid", billId);
                    record.put("fcreatorid", RequestContext.get().getCurrUserId());
                    record.put("fcreatetime", new Date());
                    JSONObject serial = new JSONObject();
                    if (applierId != null) {
                        serial.put("applierId", applierId);
                    }
                    record.put("fserialtextjson", serial.toJSONString());
                    tables.add(table);
                    inserts.add(new Object[]{record});
                }
            }
            if (inserts.size() == before) {
                throw new KDBizException(ResManager.loadResFormat("单据%1没有可释放的预算占用。", "BgControlCallerImpl_2", "epm-eb-business", billId));
            }
        }
        for (int i = 0; i < inserts.size(); i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> record = (Map<String, Object>) inserts.get(i)[0];
            StringBuilder sql = new StringBuilder("insert into ").append(tables.get(i)).append(" (");
            StringBuilder marks = new StringBuilder();
            for (String column : record.keySet()) {
                sql.append(marks.length() == 0 ? "" : ",").append(column);
                marks.append(marks.length() == 0 ? "?" : ",?");
            }
            sql.append(") values (").append(marks).append(')');
            DB.update(EPM, sql.toString(), record.values().toArray());
        }
    }

    /** The record tables: that of models without business models and one for each business model. */
    private static List<String> recordTables() {
        List<String> tables = new ArrayList<>(16);
        tables.add(BgControlUtils.getBgControlRecordTable(0L, null));
        for (DynamicObject bizModel : QueryServiceHelper.query("eb_businessmodel", "id", new QFilter[0])) {
            tables.add(BgControlUtils.getBgControlRecordTable(0L, bizModel.getLong("id")));
        }
        tables.removeIf(table -> !DB.exitsTable(EPM, table));
        return tables;
    }

    /** What the bill still occupies in the table, by budget cell (the record's other columns). */
    private static Map<Map<String, Object>, BigDecimal> occupiedCells(String table, String entityNumber, String billId) {
        Map<Map<String, Object>, BigDecimal> cells = new LinkedHashMap<>(16);
        try (DataSet ds = DB.queryDataSet("BgControlCallerImpl.occupied", EPM,
                "select * from " + table + " where fentitynumber = ? and fbizid = ? order by fid", entityNumber, billId)) {
            RowMeta meta = ds.getRowMeta();
            while (ds.hasNext()) {
                Row row = ds.next();
                if (EXECUTE_OPERATIONS.contains(String.valueOf(row.get("foperation")))) {
                    continue;
                }
                Map<String, Object> cell = new LinkedHashMap<>(16);
                for (int i = 0; i < meta.getFieldCount(); i++) {
                    if (!NOT_CELL.contains(meta.getFieldName(i))) {
                        cell.put(meta.getFieldName(i), row.get(i));
                    }
                }
                Object amount = row.get("famount");
                cells.merge(cell, amount == null ? BigDecimal.ZERO : new BigDecimal(amount.toString()), BigDecimal::add);
            }
        }
        cells.values().removeIf(amount -> amount.signum() <= 0);
        return cells;
    }

    @Override
    public Collection<IBudgetBalance> queryBalance(DynamicObject bill) {
        return queryBalance(bill.getDataEntityType().getName(), String.valueOf(bill.getPkValue()));
    }

    @Override
    public Collection<IBudgetBalance> queryBalance(String entityNumber, String billId) {
        List<IBudgetBalance> balances = new ArrayList<>(16);
        for (String table : recordTables()) {
            List<Map<String, Object>> rows = rowsOf(table);
            Map<Map<String, Object>, Map<String, Object>> cells = new LinkedHashMap<>(16);
            for (Map<String, Object> row : rows) {
                if (entityNumber.equals(row.get("fentitynumber")) && billId.equals(String.valueOf(row.get("fbizid")))) {
                    cells.putIfAbsent(cellOf(row), row);
                }
            }
            for (Map.Entry<Map<String, Object>, Map<String, Object>> cell : cells.entrySet()) {
                BudgetBalance balance = balanceOf(cell.getKey(), cell.getValue(), rows);
                if (balance != null) {
                    balances.add(balance);
                }
            }
        }
        return balances;
    }

    /** The budget cell of a record: its model and members (all but the change type). */
    private static Map<String, Object> cellOf(Map<String, Object> row) {
        Map<String, Object> cell = new LinkedHashMap<>(16);
        row.forEach((column, value) -> {
            if (!NOT_CELL.contains(column) && !NOT_BALANCE_CELL.contains(column)) {
                cell.put(column, value);
            }
        });
        return cell;
    }

    /**
     * The balance of the cell from the table's records, with the members (and change type) of the
     * bill's record on it; null when no rule controls it.
     */
    private static BudgetBalance balanceOf(Map<String, Object> cell, Map<String, Object> billRow, List<Map<String, Object>> rows) {
        long modelId = ((Number) cell.get("fmodelid")).longValue();
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        BizModel bizModel = ModelUtils.getBizModel(modelId);
        Map<String, Member> members = new LinkedHashMap<>(16);
        for (Map.Entry<String, String> column : columnsOf(cache).entrySet()) {
            Object id = billRow.get(column.getValue());
            kd.epm.eb.common.cache.impl.Member member = id == null ? null : cache.getMember(column.getKey(), 0L, ((Number) id).longValue());
            if (member != null) {
                members.put(column.getKey(), memberOf(bizModel, column.getKey(), member));
            }
        }
        return balanceOf(modelId, bizModel, members, rows, row -> cell.equals(cellOf(row)));
    }

    /**
     * The balances of the cells (dimension number to member number) in the business model's
     * record table; the cells no rule controls are left out.
     */
    public Collection<IBudgetBalance> queryBalance(Long modelId, List<Map<String, String>> cells, List<String> settingTypes,
            boolean controlled, boolean withBudget, Long bizModelId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        BizModel bizModel = ModelUtils.getBizModel(modelId);
        Map<String, String> columns = columnsOf(cache);
        String table = BgControlUtils.getBgControlRecordTable(modelId, bizModelId);
        List<Map<String, Object>> rows = DB.exitsTable(EPM, table) ? rowsOf(table) : new ArrayList<>(0);
        List<IBudgetBalance> balances = new ArrayList<>(cells.size());
        for (Map<String, String> cell : cells) {
            Map<String, Member> members = new LinkedHashMap<>(16);
            Map<String, Long> ids = new LinkedHashMap<>(16);
            for (Map.Entry<String, String> given : cell.entrySet()) {
                kd.epm.eb.common.cache.impl.Member member = given.getValue() == null ? null : cache.getMember(given.getKey(), 0L, given.getValue());
                if (member != null) {
                    members.put(given.getKey(), memberOf(bizModel, given.getKey(), member));
                    if (columns.containsKey(given.getKey()) && !SysDimensionEnum.ChangeType.getNumber().equals(given.getKey())) {
                        ids.put(columns.get(given.getKey()), member.getId());
                    }
                }
            }
            BudgetBalance balance = balanceOf(modelId, bizModel, members, rows, row -> {
                for (Map.Entry<String, Long> id : ids.entrySet()) {
                    Object value = row.get(id.getKey());
                    if (!(value instanceof Number) || ((Number) value).longValue() != id.getValue()) {
                        return false;
                    }
                }
                return true;
            });
            if (balance != null) {
                balances.add(balance);
            }
        }
        return balances;
    }

    /** The rows of a record table, each its columns' values. */
    private static List<Map<String, Object>> rowsOf(String table) {
        List<Map<String, Object>> rows = new ArrayList<>(16);
        try (DataSet ds = DB.queryDataSet("BgControlCallerImpl.rows", EPM, "select * from " + table + " order by fid")) {
            RowMeta meta = ds.getRowMeta();
            while (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> values = new LinkedHashMap<>(32);
                for (int i = 0; i < meta.getFieldCount(); i++) {
                    values.put(meta.getFieldName(i), row.get(i));
                }
                rows.add(values);
            }
        }
        return rows;
    }

    /** The record column of each dimension: the system dimensions' and the user-defined ones' (by the field they map to). */
    private static Map<String, String> columnsOf(IModelCacheHelper cache) {
        Map<String, String> columns = new LinkedHashMap<>(BgControlRecordUtils.getBgMdRecordFields());
        for (kd.epm.eb.common.cache.impl.Dimension dimension : cache.getDimensionList()) {
            if (!dimension.isPreset()) {
                columns.put(dimension.getNumber(), BgControlUtils.getUserDefinedIdField(dimension));
            }
        }
        return columns;
    }

    private static Member memberOf(BizModel bizModel, String dimNumber, kd.epm.eb.common.cache.impl.Member member) {
        Member controlled = new Member(member.getId(), member.getName(), member.getNumber());
        controlled.setDimension(bizModel == null ? null : bizModel.getDimension(dimNumber));
        return controlled;
    }

    /** The balance of the cell of the members from the records on it; null when no rule controls it. */
    private static BudgetBalance balanceOf(long modelId, BizModel bizModel, Map<String, Member> members, List<Map<String, Object>> rows,
            Predicate<Map<String, Object>> onCell) {
        Member account = members.get(SysDimensionEnum.Account.getNumber());
        DynamicObject rule = account == null ? null : ruleOf(modelId, account.getId());
        if (rule == null) {
            return null;
        }
        BudgetBalance balance = new BudgetBalance(bizModel, settingOf(rule));
        balance.setModelId(modelId);
        balance.setCoefficient(rule.getBigDecimal("coefficient"));
        members.forEach(balance::setMember);
        BigDecimal execute = BigDecimal.ZERO;
        BigDecimal occupation = BigDecimal.ZERO;
        for (Map<String, Object> row : rows) {
            if (!onCell.test(row)) {
                continue;
            }
            BigDecimal amount = row.get("famount") == null ? BigDecimal.ZERO : new BigDecimal(row.get("famount").toString());
            if (EXECUTE_OPERATIONS.contains(String.valueOf(row.get("foperation")))) {
                execute = execute.add(amount);
            } else {
                occupation = occupation.add(amount);
            }
        }
        balance.setExecute(execute);
        balance.setOccupation(occupation);
        Map<String, String> cell = new LinkedHashMap<>(16);
        members.forEach((dim, member) -> cell.put(dim, member.getNumber()));
        balance.setBudget(budgetOf(modelId, account.getId(), cell));
        return balance;
    }

    /**
     * What the cube holds for the cell (dimension number to member number; its change type left
     * out) in the data set of the account (none: in the model's data sets).
     */
    public static BigDecimal budgetOf(long modelId, Long accountId, Map<String, String> cell) {
        Map<String, Set<String>> scope = new LinkedHashMap<>(16);
        cell.forEach((dim, number) -> scope.put(dim, Collections.singleton(number)));
        scope.remove(SysDimensionEnum.ChangeType.getNumber());
        Long datasetId = accountId == null ? null : AdjustHelper.getDatasetId(accountId);
        List<Long> datasets = datasetId == null || datasetId == 0L
                ? Arrays.asList(DatasetServiceHelper.queryDatasetIds(modelId)) : Collections.singletonList(datasetId);
        return sumOf(modelId, datasets, scope);
    }

    /** The sum of the number cells of the data sets within the scope. */
    private static BigDecimal sumOf(Long modelId, List<Long> datasetIds, Map<String, Set<String>> scope) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Long datasetId : datasetIds) {
            for (Object value : OlapFactTable.query(modelId, datasetId, scope).values()) {
                BigDecimal number = OlapFactTable.toNumber(value);
                sum = number == null ? sum : sum.add(number);
            }
        }
        return sum;
    }

    /** The rule that controls the account: the model's enabled rule that names it, else its default rule; null when none. */
    private static DynamicObject ruleOf(long modelId, Long accountId) {
        QFilter enabled = new QFilter("model", "=", modelId).and(new QFilter("status", "=", true));
        DynamicObject rule = null;
        for (DynamicObject candidate : QueryServiceHelper.query("eb_bgcontrolrulemain",
                "id,number,controltype,coefficient,isbeyond,group,isdefault,accounts.account.id", enabled.toArray(), "number")) {
            if (accountId.equals(candidate.getLong("accounts.account.id")) || rule == null && candidate.getBoolean("isdefault")) {
                rule = candidate;
            }
        }
        return rule;
    }

    private static BgControlSetting settingOf(DynamicObject rule) {
        BgControlSetting setting = new BgControlSetting();
        setting.setId(rule.getLong("id"));
        setting.setRuleNumber(rule.getString("number"));
        setting.setBeyond(rule.getBoolean("isbeyond"));
        setting.setGroupNo(rule.getLong("group") == 0L ? 0 : 1);
        setting.setSettingType(SETTING_TYPES.getOrDefault(rule.getString("controltype"), BgControlSettingTypeEnum.YEAR));
        return setting;
    }

    /** The operations that execute a budget; any other occupies it. */
    private static final Set<String> EXECUTE_OPERATIONS = Sets.newHashSet("execute", ControlOperationEnum.EXECUTEPLUGIN.getNumber());
    /** Columns of a record that do not tell its budget cell apart from another with the same members. */
    private static final Set<String> NOT_BALANCE_CELL = Sets.newHashSet("fentitynumber", "fctid", "foccperiodid", "freqorgunitid",
            "freqaccountid");
    /** The control period of a rule's control type (RuleControlTypeEnum's codes). */
    private static final Map<String, BgControlSettingTypeEnum> SETTING_TYPES = new HashMap<>(8);

    static {
        SETTING_TYPES.put(RuleControlTypeEnum.CONTROL_MONTH.getIndex(), BgControlSettingTypeEnum.MONTH);
        SETTING_TYPES.put(RuleControlTypeEnum.CONTROL_QUARTER.getIndex(), BgControlSettingTypeEnum.QUARTER);
        SETTING_TYPES.put(RuleControlTypeEnum.CONTROL_YEAR.getIndex(), BgControlSettingTypeEnum.YEAR);
        SETTING_TYPES.put(RuleControlTypeEnum.TOTAL_MONTH.getIndex(), BgControlSettingTypeEnum.MONTH_ADDUP);
        SETTING_TYPES.put(RuleControlTypeEnum.TOTAL_QUARTER.getIndex(), BgControlSettingTypeEnum.QUARTER_ADDUP);
        SETTING_TYPES.put(RuleControlTypeEnum.CONTROL_HALF_YEAR.getIndex(), BgControlSettingTypeEnum.HALFYEAR);
    }

    /**
     * The balances of budget cells of the business model, each named by its members (dimension
     * number to member number, the page's dimensions included): the figures are the sums of the
     * cube cells of the business model's data sets at or below the members, the budget at the
     * members themselves, what bills executed and occupy and the initial actual at the members
     * of the execution analysis' columns (AnalyseBudgetQueryService.replaceMembers).
     */
    public Collection<IBudgetBalance> queryBalanceWithPageDim(Long modelId, Long bizModelId, List<Map<String, String>> cells) {
        List<IBudgetBalance> balances = new ArrayList<>(cells.size());
        if (cells.isEmpty()) {
            return balances;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> views = modelCache.getViewsByBusModel(bizModelId);
        List<Long> datasetIds = new ArrayList<>(4);
        for (DynamicObject dataset : QueryServiceHelper.query("eb_dataset", "id",
                new QFilter("model", "=", modelId).and("businessmodel", "=", bizModelId).toArray())) {
            datasetIds.add(dataset.getLong("id"));
        }
        BizModel bizModel = new BizModel(QueryServiceHelper.queryOne("epm_model", "id,name,reporttype", new QFilter("id", "=", modelId).toArray()));
        for (Map<String, String> cell : cells) {
            CellBalance balance = new CellBalance(bizModel, modelCache, views, cell);
            balance.setBudget(sum(modelCache, views, datasetIds, cell));
            balance.setExecute(sum(modelCache, views, datasetIds, AnalyseBudgetQueryService.replaceMembers(cell, AnalysePreColType.EXECUTE)));
            balance.setOccupation(sum(modelCache, views, datasetIds, AnalyseBudgetQueryService.replaceMembers(cell, AnalysePreColType.OCCUPY)));
            balance.budgetOccupation = sum(modelCache, views, datasetIds, AnalyseBudgetQueryService.replaceMembers(cell, AnalysePreColType.BUD_OCCUPY)).abs();
            balance.actualChanges = sum(modelCache, views, datasetIds, AnalyseBudgetQueryService.replaceMembers(cell, AnalysePreColType.INIT_ACTUAL));
            balances.add(balance);
        }
        return balances;
    }

    /** The sum of the cube cells of the data sets at or below the members. */
    private static BigDecimal sum(IModelCacheHelper modelCache, Map<String, Long> views, List<Long> datasetIds, Map<String, String> cell) {
        Map<String, Set<String>> scope = new LinkedHashMap<>(16);
        for (Map.Entry<String, String> member : cell.entrySet()) {
            Set<String> numbers = new HashSet<>(16);
            numbers.add(member.getValue());
            for (kd.epm.eb.common.cache.impl.Member below : modelCache.getMember(member.getKey(), views.get(member.getKey()), member.getValue(), RangeEnum.ALL.getIndex())) {
                numbers.add(below.getNumber());
            }
            scope.put(member.getKey(), numbers);
        }
        return sumOf(modelCache.getModelobj().getId(), datasetIds, scope);
    }

    /** The balance of a budget cell read by its members: budget - execute - occupation, under no control setting. */
    private static class CellBalance extends BudgetBalance {
        private BigDecimal budgetOccupation;
        private BigDecimal actualChanges;

        CellBalance(BizModel bizModel, IModelCacheHelper modelCache, Map<String, Long> views, Map<String, String> cell) {
            super(bizModel, null);
            for (Map.Entry<String, String> entry : cell.entrySet()) {
                kd.epm.eb.common.cache.impl.Member cached = modelCache.getMember(entry.getKey(), views.get(entry.getKey()), entry.getValue());
                setMember(entry.getKey(), cached == null ? new Member(null, entry.getValue(), entry.getValue())
                        : new Member(cached.getId(), cached.getName(), cached.getNumber()));
            }
        }

        @Override
        public BigDecimal getBudgetOccupation() {
            return budgetOccupation;
        }

        @Override
        public BigDecimal getActualChanges() {
            return actualChanges;
        }
    }
}
