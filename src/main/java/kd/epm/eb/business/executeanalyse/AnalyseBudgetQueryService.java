package kd.epm.eb.business.executeanalyse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalyseExportParameter;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.AnalyseQueryParameter;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.utils.BgControlRecordUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.olap.api.metadata.IDataRow;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.store.OlapFactTable;

/**
 * Queries of the budget execution analysis: which dimensions control a data set's budget
 * (eb_bgmcontroldimension of its business model), and keys of controlled cells.
 */
public class AnalyseBudgetQueryService {
    public static final String KEY_SEPARATOR = "|";

    private static final DBRoute EPM = DBRoute.of("epm");
    private static final AnalyseBudgetQueryService INSTANCE = new AnalyseBudgetQueryService();

    public static AnalyseBudgetQueryService getInstance() {
        return INSTANCE;
    }

    /** The numbers of the dimensions that control the budget of the data set's business model. */
    public List<String> getControlDimensions(Long modelId, Long datasetId) {
        List<String> numbers = new ArrayList<>(8);
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "businessmodel", new QFilter("id", "=", datasetId).toArray());
        if (dataset == null) {
            return numbers;
        }
        List<Long> dimIds = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid",
                new QFilter("model", "=", modelId).and("businessmodel", "=", dataset.getLong("businessmodel")).toArray())) {
            dimIds.add(row.getLong("entryentity.dimensionid"));
        }
        if (dimIds.isEmpty()) {
            return numbers;
        }
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "number", new QFilter("id", "in", dimIds).toArray(), "dseq")) {
            numbers.add(dim.getString("number"));
        }
        return numbers;
    }

    /** The key of a balance's cell: its controlled members' numbers in the dimensions' order. */
    public static String getCtlKey(IBudgetBalance balance, List<String> dimensions) {
        StringBuilder key = new StringBuilder();
        for (String dimension : dimensions) {
            key.append(balance.getMember(true, dimension) == null ? "" : balance.getMember(true, dimension).getNumber()).append(KEY_SEPARATOR);
        }
        return key.toString();
    }

    /** The key of a row's cell (member number by dimension number), as getCtlKey of a balance. */
    public static String getCtlKey(Map<String, String> members, List<String> dimensions) {
        StringBuilder key = new StringBuilder();
        for (String dimension : dimensions) {
            String number = members.get(dimension);
            key.append(number == null ? "" : number).append(KEY_SEPARATOR);
        }
        return key.toString();
    }

    /** Whether the export column is a dimension of the model (not an amount). */
    public boolean isDimensionCol(String columnKey, IModelCacheHelper cache) {
        return columnKey != null && cache.getDimension(columnKey) != null;
    }

    /** The mark of a cell of a row the user may not read (left empty when shown or exported). */
    static final String NOT_PERM_CELL = "notPermCell";
    private static final String ROW_PROP_PREFIX = "entryentity_";

    /** The key of each row dimension's column: the column key whose dimension it is. */
    public List<String> getRowDimControlKeys(List<String> rowDimKeys, Map<String, String> colKeys) {
        List<String> controlKeys = new ArrayList<>(rowDimKeys.size());
        for (String rowDimKey : rowDimKeys) {
            String controlKey = ROW_PROP_PREFIX + rowDimKey.toLowerCase();
            for (Map.Entry<String, String> colKey : colKeys.entrySet()) {
                if (rowDimKey.equals(colKey.getValue())) {
                    controlKey = colKey.getKey();
                    break;
                }
            }
            controlKeys.add(controlKey);
        }
        return controlKeys;
    }

    /**
     * The audit trail members queried: where the analysis chose none, the whole audit trail (its
     * top member), so that the figures of every audit trail are summed.
     */
    public void queryAuditTrail(AnalyseQueryParameter queryParameter) {
        String dimNumber = SysDimensionEnum.AuditTrail.getNumber();
        List<String> members = queryParameter.getQueryParam().get(dimNumber);
        if (members != null && !members.isEmpty()) {
            return;
        }
        Dimension dimension = queryParameter.getModelCacheHelper().getDimension(dimNumber);
        if (dimension == null) {
            return;
        }
        List<String> roots = new ArrayList<>(1);
        for (Member root : dimension.getView(0L).getRootMember()) {
            roots.add(root.getNumber());
        }
        if (!roots.isEmpty()) {
            queryParameter.getQueryParam().put(dimNumber, roots);
        }
    }

    /** Whether every row dimension and the column dimension still have a member to query. */
    public boolean isAllDimExistMember(AnalyseQueryParameter queryParameter) {
        Map<String, List<String>> queryParam = queryParameter.getQueryParam();
        for (String rowDimKey : queryParameter.getRowDimKeys()) {
            if (queryParam.get(rowDimKey) == null || queryParam.get(rowDimKey).isEmpty()) {
                return false;
            }
        }
        List<String> colMembers = queryParam.get(queryParameter.getColDimKey());
        return colMembers != null && !colMembers.isEmpty();
    }

    /**
     * Keeps of each page dimension the members the user may read; true when a page dimension has
     * none left (nothing of the page may be read).
     */
    public boolean filterPageDimPerm(AnalyseQueryParameter queryParameter) {
        boolean noPerm = false;
        for (String pageDimKey : pageDimKeys(queryParameter)) {
            List<String> members = queryParameter.getQueryParam().get(pageDimKey);
            Set<String> permitted = readPermMembers(queryParameter, pageDimKey);
            if (permitted != null) {
                members.retainAll(permitted);
            }
            noPerm |= members.isEmpty();
        }
        return noPerm;
    }

    /**
     * Drops the column members the user may not read; with a period range (a total column) the
     * range's periods too, so that its total holds nothing the user may not read.
     */
    public void filterColDimPerm(AnalyseQueryParameter queryParameter, boolean hasRange) {
        Set<String> permitted = readPermMembers(queryParameter, queryParameter.getColDimKey());
        if (permitted == null) {
            return;
        }
        queryParameter.getQueryParam().get(queryParameter.getColDimKey()).retainAll(permitted);
        if (hasRange && queryParameter.getAmountPeriods() != null) {
            queryParameter.getAmountPeriods().retainAll(permitted);
        }
    }

    /**
     * Whether no column of the row may be read: a page dimension without a readable member, no
     * readable column member, or (rowKey other than "#", the report as a whole: the row's members
     * joined by "|") a row member the user may not read.
     */
    public boolean isAllColNotHasPerm(String rowKey, AnalyseQueryParameter queryParameter) {
        for (String pageDimKey : pageDimKeys(queryParameter)) {
            if (queryParameter.getQueryParam().get(pageDimKey).isEmpty()) {
                return true;
            }
        }
        if (!"#".equals(rowKey)) {
            String[] rowMembers = rowKey.split("\\|");
            List<String> rowDimKeys = queryParameter.getRowDimKeys();
            for (int i = 0; i < rowMembers.length && i < rowDimKeys.size(); i++) {
                Set<String> permitted = readPermMembers(queryParameter, rowDimKeys.get(i));
                if (permitted != null && !permitted.contains(rowMembers[i])) {
                    return true;
                }
            }
        }
        Set<String> permitted = readPermMembers(queryParameter, queryParameter.getColDimKey());
        if (permitted == null) {
            return false;
        }
        for (String colMember : queryParameter.getQueryParam().get(queryParameter.getColDimKey())) {
            if (permitted.contains(colMember)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the user may read every member of the row. */
    public Boolean checkRowPerm(AnalyseQueryParameter queryParameter, Object[] row) {
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        for (int i = 0; i < rowDimKeys.size(); i++) {
            Set<String> permitted = readPermMembers(queryParameter, rowDimKeys.get(i));
            Object member = row[queryParameter.getColKeyMap().get(queryParameter.getRowDimControlKeys().get(i))];
            if (permitted != null && member != null && !permitted.contains(member.toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Accounts that count as holding data though the cube has none of them: those that bills
     * recorded amounts on in the business model's control records, not among the accounts given.
     */
    public Set<String> getExceptAccounts(Long modelId, Long bizModelId, Set<String> existDataMember) {
        Set<String> accounts = new HashSet<>(16);
        String table = BgControlUtils.getBgControlRecordTable(modelId, bizModelId);
        if (!DB.exitsTable(EPM, table)) {
            return accounts;
        }
        String accountField = BgControlRecordUtils.getBgMdRecordFields().get(SysDimensionEnum.Account.getNumber());
        Set<Long> accountIds = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet("AnalyseBudgetQueryService.exceptAccounts", EPM,
                "select distinct " + accountField + " from " + table + " where fmodelid = ?", modelId)) {
            while (ds.hasNext()) {
                accountIds.add(ds.next().getLong(accountField));
            }
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        for (Long accountId : accountIds) {
            Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), 0L, accountId);
            if (account != null && !existDataMember.contains(account.getNumber())) {
                accounts.add(account.getNumber());
            }
        }
        return accounts;
    }

    /**
     * The members a query of the cube must cover: each member with all below it, with the members
     * the preset and number columns read (what bills executed and occupy, the initial actual and
     * the budget in approval, a number column's own members).
     */
    public void dealQueryParam(Map<String, Set<String>> memberInfo, AnalyseQueryParameter queryParameter) {
        IModelCacheHelper modelCache = queryParameter.getModelCacheHelper();
        Map<String, Long> views = modelCache.getViewsByDataSet(queryParameter.getDatasetId());
        addColumnMembers(memberInfo, queryParameter);
        for (Map.Entry<String, Set<String>> entry : memberInfo.entrySet()) {
            Set<String> all = new LinkedHashSet<>(entry.getValue());
            for (String number : entry.getValue()) {
                for (Member member : modelCache.getMember(entry.getKey(), views.get(entry.getKey()), number, RangeEnum.ALL.getIndex())) {
                    all.add(member.getNumber());
                }
            }
            entry.setValue(all);
        }
    }

    /** The first (isMin) or last period at the bottom of a budget period; the period itself when it is one. */
    public String getMinOrMaxPeriodNumber(String number, IModelCacheHelper modelCache, boolean isMin) {
        List<Member> details = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, number, RangeEnum.ALL_DETAIL.getIndex());
        if (details.isEmpty()) {
            return number;
        }
        return details.get(isMin ? 0 : details.size() - 1).getNumber();
    }

    /**
     * The figure columns of the rows: of each column member each column setting that has a place in
     * the rows (entryentity_, the member in lower case with "_" for ".", "_", the setting's number),
     * and the total of the amount range (entryentity_amountrange_ and the number).
     */
    public List<IDataRow> convertToDataRows(List<SchemeColSetting> colSettings, AnalyseQueryParameter queryParameter) {
        List<IDataRow> dataRows = new ArrayList<>(16);
        Map<String, Integer> colKeyMap = queryParameter.getColKeyMap();
        for (SchemeColSetting setting : colSettings) {
            for (String colMember : queryParameter.getQueryParam().get(queryParameter.getColDimKey())) {
                Integer index = colKeyMap.get(ROW_PROP_PREFIX + colMember.toLowerCase().replaceAll("\\.", "_") + "_" + setting.getNumber());
                if (index != null) {
                    dataRows.add(new AnalyseDataRow(index, colMember, setting));
                }
            }
            Integer index = colKeyMap.get(ROW_PROP_PREFIX + "amountrange_" + setting.getNumber());
            if (index != null) {
                dataRows.add(new AnalyseDataRow(index, null, setting));
            }
        }
        return dataRows;
    }

    /**
     * Reads the cube cells the analysis shows (the split's members when it is split) and sums them
     * up to each member queried: by the key of the members of the data set's dimensions (null for a
     * dimension the analysis does not choose: the sum across it). dataKeyList gets for each row dimension the keys (the row's members
     * up to it, joined by "|") of the rows holding data.
     */
    public void reQueryOlap(AnalyseQueryParameter queryParameter, AnalyseExportParameter exportParameter,
                            Map<MembersKey, IKDCell> olapDataMap, List<Set<String>> dataKeyList) {
        IModelCacheHelper modelCache = queryParameter.getModelCacheHelper();
        Map<String, Long> views = modelCache.getViewsByDataSet(queryParameter.getDatasetId());
        Map<String, List<String>> source = queryParameter.isNeedSplit() && !queryParameter.getOlapParam().isEmpty()
                ? queryParameter.getOlapParam() : queryParameter.getQueryParam();
        Map<String, Set<String>> scope = new LinkedHashMap<>(16);
        source.forEach((dim, members) -> scope.put(dim, new LinkedHashSet<>(members)));
        String mainDimKey = exportParameter.getMainDimKey();
        if (mainDimKey != null && scope.containsKey(mainDimKey) && exportParameter.getToReplaceQueryMembers() != null) {
            scope.get(mainDimKey).addAll(exportParameter.getToReplaceQueryMembers());
        }
        addColumnMembers(scope, queryParameter);
        // the members queried that each member stored counts towards: itself and those above it
        Map<String, Map<String, List<String>>> countedTo = new HashMap<>(16);
        scope.forEach((dim, members) -> {
            Map<String, List<String>> counted = new HashMap<>(16);
            for (String number : members) {
                counted.computeIfAbsent(number, k -> new ArrayList<>(2)).add(number);
                for (Member below : modelCache.getMember(dim, views.get(dim), number, RangeEnum.ALL_EXCLUDE.getIndex())) {
                    counted.computeIfAbsent(below.getNumber(), k -> new ArrayList<>(2)).add(number);
                }
            }
            countedTo.put(dim, counted);
        });
        String[] dims = modelCache.getDimensionNums(queryParameter.getDatasetId());
        for (Map.Entry<String, Object> stored : OlapFactTable.query(queryParameter.getModelId(), queryParameter.getDatasetId(), null).entrySet()) {
            BigDecimal value = OlapFactTable.toNumber(stored.getValue());
            if (value == null) {
                continue;
            }
            Map<String, String> members = OlapFactTable.members(stored.getKey());
            List<String[]> keys = new ArrayList<>(1);
            keys.add(new String[dims.length]);
            for (int i = 0; i < dims.length && !keys.isEmpty(); i++) {
                Map<String, List<String>> counted = countedTo.get(dims[i]);
                if (counted == null) {
                    continue;
                }
                List<String> queried = counted.get(members.get(dims[i]));
                if (!source.containsKey(dims[i])) {
                    // a dimension only the columns name: the row's figures are summed across it
                    queried = queried == null ? new ArrayList<>(1) : new ArrayList<>(queried);
                    queried.add(null);
                }
                List<String[]> next = new ArrayList<>(keys.size());
                for (String[] key : keys) {
                    for (String number : queried == null ? Collections.<String>emptyList() : queried) {
                        String[] copy = Arrays.copyOf(key, key.length);
                        copy[i] = number;
                        next.add(copy);
                    }
                }
                keys = next;
            }
            for (String[] key : keys) {
                AnalyseCell cell = (AnalyseCell) olapDataMap.computeIfAbsent(MembersKey.of(key), k -> new AnalyseCell());
                cell.value = cell.value.add(value);
            }
        }
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        List<String> dimList = Arrays.asList(dims);
        while (dataKeyList.size() < rowDimKeys.size()) {
            dataKeyList.add(new HashSet<>(16));
        }
        for (MembersKey key : olapDataMap.keySet()) {
            StringBuilder prefix = new StringBuilder();
            for (int i = 0; i < rowDimKeys.size(); i++) {
                int at = dimList.indexOf(rowDimKeys.get(i));
                prefix.append(i == 0 ? "" : KEY_SEPARATOR).append(at < 0 ? null : key.getKeys()[at]);
                dataKeyList.get(i).add(prefix.toString());
            }
        }
    }

    /**
     * Whether the row (its members up to the row dimension dimIndex) holds data: its key, put in
     * memberKey, is among the keys of rows with data; withExceptAccounts: a row of an account of
     * the except accounts counts as holding data.
     */
    public boolean existOlapData(Object[] row, AnalyseQueryParameter queryParameter, List<String> rowDimControlKeys,
                                 Map<String, Integer> colKeyMap, List<Set<String>> dataKeyList, StringBuilder memberKey,
                                 boolean withExceptAccounts, int dimIndex) {
        memberKey.setLength(0);
        boolean exceptAccount = false;
        for (int i = 0; i <= dimIndex; i++) {
            Object member = row[colKeyMap.get(rowDimControlKeys.get(i))];
            memberKey.append(i == 0 ? "" : KEY_SEPARATOR).append(member);
            exceptAccount |= withExceptAccounts && queryParameter.getExceptAccounts() != null && member != null
                    && SysDimensionEnum.Account.getNumber().equals(queryParameter.getRowDimKeys().get(i))
                    && queryParameter.getExceptAccounts().contains(member.toString());
        }
        return exceptAccount || dataKeyList.size() > dimIndex && dataKeyList.get(dimIndex).contains(memberKey.toString());
    }

    /**
     * Whether the row holds no data in the rest of a split query either: a split query not read
     * yet is read now (its members in olapParam); a query that is not split has nothing more.
     */
    public boolean isNotNextSplitExistData(AnalyseQueryParameter queryParameter, AnalyseExportParameter exportParameter,
                                           Map<MembersKey, IKDCell> olapDataMap, List<Set<String>> dataKeyList,
                                           Object[] row, StringBuilder memberKey, int dimIndex) {
        if (!queryParameter.isNeedSplit()) {
            return true;
        }
        if (olapDataMap.isEmpty()) {
            reQueryOlap(queryParameter, exportParameter, olapDataMap, dataKeyList);
        }
        return !existOlapData(row, queryParameter, queryParameter.getRowDimControlKeys(), queryParameter.getColKeyMap(),
                dataKeyList, memberKey, true, dimIndex);
    }

    /** The numbers of the dimensions that control the budget of the analysis' data set. */
    public List<String> getControlDimensions(AnalyseQueryParameter queryParameter) {
        return getControlDimensions(queryParameter.getModelId(), queryParameter.getDatasetId());
    }

    /**
     * The balances of the controlled cells of the rows found (analyseData): of each row and column
     * member, its members of the control dimensions with the page's members.
     */
    public Collection<IBudgetBalance> getAllBalances(AnalyseQueryParameter queryParameter) {
        List<String> controlDims = getControlDimensions(queryParameter);
        if (controlDims.isEmpty() || queryParameter.getAnalyseData().isEmpty()) {
            return new ArrayList<>(0);
        }
        Set<Map<String, String>> cells = new LinkedHashSet<>(16);
        for (Object[] row : queryParameter.getAnalyseData()) {
            Map<String, String> base = baseMembers(queryParameter, row);
            for (String period : columnMembers(queryParameter)) {
                base.put(queryParameter.getColDimKey(), period);
                cells.add(controlCell(queryParameter, base, controlDims));
            }
        }
        return new BgControlCallerImpl().queryBalanceWithPageDim(queryParameter.getModelId(), queryParameter.getBizModelId(), new ArrayList<>(cells));
    }

    /**
     * Fills the balance columns of the rows found from the balances of their controlled cells, and
     * enables (exportParameter's enableRowIndex) each row that shows a figure.
     */
    public void dealControlCols(AnalyseQueryParameter queryParameter, Collection<IBudgetBalance> balances, AnalyseExportParameter exportParameter) {
        List<String> controlDims = getControlDimensions(queryParameter);
        Map<String, BigDecimal> balanceMap = new HashMap<>(16);
        for (IBudgetBalance balance : balances) {
            balanceMap.merge(getCtlKey(balance, controlDims), balance.getBalance(), BigDecimal::add);
        }
        List<IDataRow> dataRows = convertToDataRows(queryParameter.getColSettings(), queryParameter);
        List<Object[]> analyseData = queryParameter.getAnalyseData();
        for (int i = 0; i < analyseData.size(); i++) {
            Object[] row = analyseData.get(i);
            Map<String, String> base = baseMembers(queryParameter, row);
            boolean shown = false;
            for (IDataRow each : dataRows) {
                AnalyseDataRow dataRow = (AnalyseDataRow) each;
                if (AnalysePreColType.BALANCE.getNumber().equals(dataRow.setting.getNumber()) && row[dataRow.index] == null && !controlDims.isEmpty()) {
                    BigDecimal sum = null;
                    for (String period : dataRow.periods(queryParameter)) {
                        base.put(queryParameter.getColDimKey(), period);
                        BigDecimal value = balanceMap.get(getCtlKey(controlCell(queryParameter, base, controlDims), controlDims));
                        sum = value == null ? sum : sum == null ? value : sum.add(value);
                    }
                    row[dataRow.index] = sum;
                }
                shown |= row[dataRow.index] != null;
            }
            if (shown) {
                exportParameter.getEnableRowIndex().add(i);
            }
        }
    }

    /**
     * Fills the figure columns of the row (a copy of it, added to the rows found and kept as the
     * last of tmpData): each column's figure summed over its column member (or the amount range's
     * periods); a row the user may not read (isRowPerm false) gets the not-permitted mark. A figure
     * of no data stays empty, or 0 with showZero. The balance columns are filled later, by
     * dealControlCols.
     */
    public void fillOtherData(AnalyseQueryParameter queryParameter, Object[] row, Map<MembersKey, IKDCell> olapDataMap,
                              Map<Long, SchemeColSetting> colSettingMap, List<IDataRow> dataRows, boolean showZero, Boolean isRowPerm) {
        Object[] data = Arrays.copyOf(row, row.length);
        Map<String, String> base = baseMembers(queryParameter, row);
        String[] dims = queryParameter.getModelCacheHelper().getDimensionNums(queryParameter.getDatasetId());
        for (IDataRow each : dataRows) {
            AnalyseDataRow dataRow = (AnalyseDataRow) each;
            if (Boolean.FALSE.equals(isRowPerm)) {
                data[dataRow.index] = NOT_PERM_CELL;
                continue;
            }
            AnalysePreColType preColType = dataRow.setting.getColType() == SchemeColType.PRESET
                    ? AnalysePreColType.getColByNumber(dataRow.setting.getNumber()) : null;
            Object value;
            if (preColType == AnalysePreColType.BUD_ACT_RATE) {
                BigDecimal budget = sum(dataRow, queryParameter, base, olapDataMap, dims, colSettingMap, budgetCol(AnalysePreColType.BUDGET));
                BigDecimal execute = sum(dataRow, queryParameter, base, olapDataMap, dims, colSettingMap, budgetCol(AnalysePreColType.EXECUTE));
                value = budget == null || budget.signum() == 0 || execute == null ? null
                        : execute.multiply(BigDecimal.valueOf(100)).divide(budget, 2, RoundingMode.HALF_UP).toPlainString() + "%";
            } else {
                value = sum(dataRow, queryParameter, base, olapDataMap, dims, colSettingMap, dataRow.setting);
            }
            data[dataRow.index] = value == null && showZero && preColType != AnalysePreColType.BALANCE ? BigDecimal.ZERO : value;
        }
        queryParameter.getTmpData().clear();
        queryParameter.getTmpData().add(data);
        queryParameter.getAnalyseData().add(data);
    }

    /**
     * The members of a cell that a preset column reads instead of the row's: what bills occupy and
     * executed and the initial actual are actual figures (version ACTUAL, data type Actual) of
     * their change type (Occupation, Execute, ActualChanges) entered on the entity (EntityInput);
     * the budget in approval is that of the audit trail BudgetOccupation.
     */
    public static Map<String, String> replaceMembers(Map<String, String> members, AnalysePreColType colType) {
        Map<String, String> replaced = new LinkedHashMap<>(members);
        String changeType = null;
        switch (colType) {
            case OCCUPY:
                changeType = "Occupation";
                break;
            case EXECUTE:
                changeType = "Execute";
                break;
            case INIT_ACTUAL:
                changeType = "ActualChanges";
                break;
            case BUD_OCCUPY:
                replaced.put(SysDimensionEnum.AuditTrail.getNumber(), "BudgetOccupation");
                return replaced;
            default:
                return replaced;
        }
        replaced.put(SysDimensionEnum.ChangeType.getNumber(), changeType);
        replaced.put(SysDimensionEnum.AuditTrail.getNumber(), "EntityInput");
        replaced.put(SysDimensionEnum.DataType.getNumber(), "Actual");
        replaced.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
        return replaced;
    }

    private static SchemeColSetting budgetCol(AnalysePreColType colType) {
        SchemeColSetting setting = new SchemeColSetting();
        setting.setColType(SchemeColType.PRESET);
        setting.setNumber(colType.getNumber());
        return setting;
    }

    /** The figure of the column setting for the row, summed over the data row's periods; null without data. */
    private BigDecimal sum(AnalyseDataRow dataRow, AnalyseQueryParameter queryParameter, Map<String, String> base,
                           Map<MembersKey, IKDCell> olapDataMap, String[] dims, Map<Long, SchemeColSetting> colSettingMap, SchemeColSetting setting) {
        BigDecimal sum = null;
        for (String period : dataRow.periods(queryParameter)) {
            base.put(queryParameter.getColDimKey(), period);
            BigDecimal value = figure(setting, base, olapDataMap, dims, colSettingMap);
            sum = value == null ? sum : sum == null ? value : sum.add(value);
        }
        return sum;
    }

    /** The figure of a column setting at the members of a cell; null without data. */
    private BigDecimal figure(SchemeColSetting setting, Map<String, String> cell, Map<MembersKey, IKDCell> olapDataMap,
                              String[] dims, Map<Long, SchemeColSetting> colSettingMap) {
        if (setting.getColType() == SchemeColType.NUMCOL) {
            Map<String, String> members = new LinkedHashMap<>(cell);
            if (setting.getDataMap() != null) {
                setting.getDataMap().forEach((dim, member) -> members.put(String.valueOf(dim), String.valueOf(member)));
            }
            return valueOf(olapDataMap, dims, members);
        }
        if (setting.getColType() == SchemeColType.FORMULA) {
            String formula = setting.getFormula();
            Object expr = StringUtils.isEmpty(formula) ? null : JSON.parseObject(formula).get("expr");
            return expr == null ? null : new Formula(expr.toString(), id -> {
                SchemeColSetting referred = colSettingMap.get(id);
                return referred == null || referred == setting ? null : figure(referred, cell, olapDataMap, dims, colSettingMap);
            }).evaluate();
        }
        AnalysePreColType preColType = setting.getColType() == SchemeColType.PRESET ? AnalysePreColType.getColByNumber(setting.getNumber()) : null;
        if (preColType == null || preColType == AnalysePreColType.BALANCE || preColType == AnalysePreColType.AMOUNT_TOTAL
                || preColType == AnalysePreColType.BUD_ACT_RATE) {
            return null;
        }
        BigDecimal value = valueOf(olapDataMap, dims, replaceMembers(cell, preColType));
        return value != null && preColType == AnalysePreColType.BUD_OCCUPY ? value.abs() : value;
    }

    private static BigDecimal valueOf(Map<MembersKey, IKDCell> olapDataMap, String[] dims, Map<String, String> members) {
        String[] key = new String[dims.length];
        for (int i = 0; i < dims.length; i++) {
            key[i] = members.get(dims[i]);
        }
        AnalyseCell cell = (AnalyseCell) olapDataMap.get(MembersKey.of(key));
        return cell == null ? null : cell.value;
    }

    /** The row's members: the page's (the first chosen of each), the row's own, those chosen of the other dimensions. */
    private static Map<String, String> baseMembers(AnalyseQueryParameter queryParameter, Object[] row) {
        Map<String, String> members = new LinkedHashMap<>(16);
        List<String> rowDimKeys = queryParameter.getRowDimKeys();
        for (Map.Entry<String, List<String>> entry : queryParameter.getQueryParam().entrySet()) {
            if (!rowDimKeys.contains(entry.getKey()) && !entry.getKey().equals(queryParameter.getColDimKey()) && !entry.getValue().isEmpty()) {
                members.put(entry.getKey(), entry.getValue().get(0));
            }
        }
        for (int i = 0; i < rowDimKeys.size(); i++) {
            Object member = row[queryParameter.getColKeyMap().get(queryParameter.getRowDimControlKeys().get(i))];
            members.put(rowDimKeys.get(i), member == null ? null : member.toString());
        }
        return members;
    }

    /** A cell of the control dimensions' members with the page's. */
    private static Map<String, String> controlCell(AnalyseQueryParameter queryParameter, Map<String, String> base, List<String> controlDims) {
        Map<String, String> cell = new LinkedHashMap<>(16);
        for (String pageDimKey : pageDimKeys(queryParameter)) {
            cell.put(pageDimKey, base.get(pageDimKey));
        }
        for (String controlDim : controlDims) {
            if (base.get(controlDim) != null) {
                cell.put(controlDim, base.get(controlDim));
            }
        }
        return cell;
    }

    /** The column members and the amount range's periods. */
    private static Set<String> columnMembers(AnalyseQueryParameter queryParameter) {
        Set<String> members = new LinkedHashSet<>(queryParameter.getQueryParam().get(queryParameter.getColDimKey()));
        if (queryParameter.getAmountPeriods() != null) {
            members.addAll(queryParameter.getAmountPeriods());
        }
        return members;
    }

    /** Adds the members that the columns read: the amount range's periods, the preset and number columns' members. */
    private static void addColumnMembers(Map<String, Set<String>> scope, AnalyseQueryParameter queryParameter) {
        if (queryParameter.getAmountPeriods() != null && scope.containsKey(queryParameter.getColDimKey())) {
            scope.get(queryParameter.getColDimKey()).addAll(queryParameter.getAmountPeriods());
        }
        Map<String, String> none = new HashMap<>(0);
        for (AnalysePreColType colType : AnalysePreColType.values()) {
            replaceMembers(none, colType).forEach((dim, member) -> scope.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(member));
        }
        for (SchemeColSetting setting : queryParameter.getColSettings()) {
            if (setting.getColType() == SchemeColType.NUMCOL && setting.getDataMap() != null) {
                setting.getDataMap().forEach((dim, member) -> scope.computeIfAbsent(String.valueOf(dim), k -> new LinkedHashSet<>()).add(String.valueOf(member)));
            }
        }
    }

    /** The page dimensions of the analysis: the dimensions chosen that are neither rows nor the columns. */
    private static List<String> pageDimKeys(AnalyseQueryParameter queryParameter) {
        List<String> pageDimKeys = new ArrayList<>(8);
        for (String dim : queryParameter.getQueryParam().keySet()) {
            if (!queryParameter.getRowDimKeys().contains(dim) && !dim.equals(queryParameter.getColDimKey())
                    && !SysDimensionEnum.AuditTrail.getNumber().equals(dim)) {
                pageDimKeys.add(dim);
            }
        }
        return pageDimKeys;
    }

    private static Set<String> readPermMembers(AnalyseQueryParameter queryParameter, String dimNumber) {
        Long viewId = queryParameter.getModelCacheHelper().getViewByDataSetAndDimNumber(queryParameter.getDatasetId(), dimNumber);
        return DimMembPermHelper.getPermMembNumbers(dimNumber, queryParameter.getModelId(), queryParameter.getBizModelId(),
                viewId, DimMembPermType.READ, true);
    }

    /** A figure column of the rows: its place in a row, its column member (null: the amount range's total) and setting. */
    private static class AnalyseDataRow implements IDataRow {
        private final int index;
        private final String colMember;
        private final SchemeColSetting setting;

        AnalyseDataRow(int index, String colMember, SchemeColSetting setting) {
            this.index = index;
            this.colMember = colMember;
            this.setting = setting;
        }

        Collection<String> periods(AnalyseQueryParameter queryParameter) {
            if (colMember != null) {
                return Collections.singletonList(colMember);
            }
            return queryParameter.getAmountPeriods() == null ? Collections.emptyList() : queryParameter.getAmountPeriods();
        }
    }

    /** A cube figure summed up to the members queried. */
    private static class AnalyseCell implements IKDCell {
        private BigDecimal value = BigDecimal.ZERO;
    }

    /**
     * A formula column's expression: numbers, the figures of other columns (their ids in square
     * brackets), + - * / and parentheses. A column without a figure counts 0; a division by 0 gives
     * no figure.
     */
    private static class Formula {
        private final String expr;
        private final Function<Long, BigDecimal> columns;
        private int pos;

        Formula(String expr, Function<Long, BigDecimal> columns) {
            this.expr = expr.replace(" ", "");
            this.columns = columns;
        }

        BigDecimal evaluate() {
            try {
                BigDecimal value = sum();
                return pos == expr.length() ? value : null;
            } catch (ArithmeticException | NumberFormatException | StringIndexOutOfBoundsException e) {
                return null;
            }
        }

        private BigDecimal sum() {
            BigDecimal value = product();
            while (pos < expr.length() && (expr.charAt(pos) == '+' || expr.charAt(pos) == '-')) {
                value = expr.charAt(pos++) == '+' ? value.add(product()) : value.subtract(product());
            }
            return value;
        }

        private BigDecimal product() {
            BigDecimal value = factor();
            while (pos < expr.length() && (expr.charAt(pos) == '*' || expr.charAt(pos) == '/')) {
                value = expr.charAt(pos++) == '*' ? value.multiply(factor()) : value.divide(factor(), 10, RoundingMode.HALF_UP);
            }
            return value;
        }

        private BigDecimal factor() {
            char c = expr.charAt(pos);
            if (c == '-') {
                pos++;
                return factor().negate();
            }
            if (c == '(') {
                pos++;
                BigDecimal value = sum();
                pos++;
                return value;
            }
            if (c == '[') {
                int end = expr.indexOf(']', pos);
                BigDecimal value = columns.apply(Long.valueOf(expr.substring(pos + 1, end)));
                pos = end + 1;
                return value == null ? BigDecimal.ZERO : value;
            }
            int start = pos;
            while (pos < expr.length() && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '.')) {
                pos++;
            }
            return new BigDecimal(expr.substring(start, pos));
        }
    }
}
