package kd.epm.eb.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.impl.model.BgControlSetting;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.olap.impl.store.OlapFactTable;

/**
 * The budget control engine as bills and external systems call it. A bill's control records
 * (t_eb_bgcontrolrecord, one table a business model) hold what it occupied on each budget cell;
 * returning or closing the bill writes off what is left, with a record of the negated amount
 * that refers to the bill (frefbizid).
 */
public class BgControlCallerImpl {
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
                for (Map.Entry<Map<String, Object>, BigDecimal> cell : occupiedCells(table, entityNumber, billId).entrySet()) {
                    if (left != null && left.signum() <= 0) {
                        break;
                    }
                    BigDecimal amount = left == null ? cell.getValue() : left.min(cell.getValue());
                    left = left == null ? null : left.subtract(amount);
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
            balance.budget = sum(modelCache, views, datasetIds, cell);
            balance.execute = sum(modelCache, views, datasetIds, AnalyseBudgetQueryService.replaceMembers(cell, AnalysePreColType.EXECUTE));
            balance.occupation = sum(modelCache, views, datasetIds, AnalyseBudgetQueryService.replaceMembers(cell, AnalysePreColType.OCCUPY));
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
        BigDecimal sum = BigDecimal.ZERO;
        for (Long datasetId : datasetIds) {
            for (Object value : OlapFactTable.query(modelCache.getModelobj().getId(), datasetId, scope).values()) {
                BigDecimal number = OlapFactTable.toNumber(value);
                sum = number == null ? sum : sum.add(number);
            }
        }
        return sum;
    }

    /** The balance of a budget cell: budget - execute - occupation. */
    private static class CellBalance implements IBudgetBalance {
        private final BizModel bizModel;
        private final Map<String, Member> members = new LinkedHashMap<>(16);
        private BigDecimal budget;
        private BigDecimal execute;
        private BigDecimal occupation;
        private BigDecimal budgetOccupation;
        private BigDecimal actualChanges;

        CellBalance(BizModel bizModel, IModelCacheHelper modelCache, Map<String, Long> views, Map<String, String> cell) {
            this.bizModel = bizModel;
            for (Map.Entry<String, String> entry : cell.entrySet()) {
                kd.epm.eb.common.cache.impl.Member cached = modelCache.getMember(entry.getKey(), views.get(entry.getKey()), entry.getValue());
                members.put(entry.getKey(), cached == null ? new Member(null, entry.getValue(), entry.getValue())
                        : new Member(cached.getId(), cached.getName(), cached.getNumber()));
            }
        }

        /** A balance read by its members names no control setting. */
        @Override
        public BgControlSetting getSetting() {
            return null;
        }

        @Override
        public BizModel getBizModel() {
            return bizModel;
        }

        @Override
        public BigDecimal getBalance() {
            return budget.subtract(execute).subtract(occupation);
        }

        @Override
        public BigDecimal getBudget() {
            return budget;
        }

        @Override
        public BigDecimal getExecute() {
            return execute;
        }

        @Override
        public BigDecimal getOccupation() {
            return occupation;
        }

        @Override
        public BigDecimal getBudgetOccupation() {
            return budgetOccupation;
        }

        @Override
        public BigDecimal getActualChanges() {
            return actualChanges;
        }

        /** The cell's members are those it is controlled on. */
        @Override
        public Member getMember(boolean controlled, String dimNumber) {
            return members.get(dimNumber);
        }

        @Override
        public Member getOrgUnit(boolean controlled) {
            return getMember(controlled, SysDimensionEnum.Entity.getNumber());
        }

        @Override
        public Member getAccount(boolean controlled) {
            return getMember(controlled, SysDimensionEnum.Account.getNumber());
        }

        @Override
        public Member getPeriod(boolean controlled) {
            return getMember(controlled, SysDimensionEnum.BudgetPeriod.getNumber());
        }

        @Override
        public Member getCurrency(boolean controlled) {
            return getMember(controlled, SysDimensionEnum.Currency.getNumber());
        }

        @Override
        public Member getVersion(boolean controlled) {
            return getMember(controlled, SysDimensionEnum.Version.getNumber());
        }

        @Override
        public String getMemberKey(boolean controlled, Collection<Dimension> dimensions) {
            List<String> numbers = new ArrayList<>(dimensions.size());
            for (Dimension dimension : dimensions) {
                Member member = getMember(controlled, dimension.getNumber());
                numbers.add(member == null ? "" : member.getNumber());
            }
            return String.join(AnalyseBudgetQueryService.KEY_SEPARATOR, numbers);
        }

        @Override
        public Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>(16);
            members.forEach((dimNumber, member) -> map.put(dimNumber, member.getNumber()));
            map.put("budget", budget);
            map.put("execute", execute);
            map.put("occupation", occupation);
            map.put("budgetoccupation", budgetOccupation);
            map.put("actualchanges", actualChanges);
            map.put("balance", getBalance());
            return map;
        }
    }
}
