package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.control.BgControlCallerImpl;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * What an adjustment bill (overall or expense) reads from the budget: the cube's budget of each
 * row's cell (its header's members and its own), what was executed on it when the actual data is
 * asked for, and the balances of its cells from the budget control.
 */
public class AdjustBillService implements IAdjustBillService {
    /** The budget (or actual) of each row's cell, by the cell's key (keyOf: "BudgetPeriod@P1!!Version@V1!!..."), each the rows on it. */
    @Override
    public Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill) {
        Map<String, List<Pair<Integer, BigDecimal>>> data = new LinkedHashMap<>(16);
        Long modelId = adjustBill.getModel().getId();
        Map<String, BigDecimal> executed = adjustBill.isActual() ? executedOf(adjustBill) : Collections.emptyMap();
        for (AdjustBill.Row row : adjustBill.getRows()) {
            Map<String, String> cell = cellOf(adjustBill, row);
            String key = keyOf(cell);
            BigDecimal amount = adjustBill.isActual() ? executed.getOrDefault(key, BigDecimal.ZERO) : budgetOf(modelId, cell);
            data.computeIfAbsent(key, k -> new ArrayList<>(4)).add(new Pair<>(row.getIndex(), amount));
        }
        return data;
    }

    @Override
    public List<CompareDataPojo> getCompareDataList(AdjustBill adjustBill) {
        List<CompareDataPojo> compare = new ArrayList<>(adjustBill.getRows().size());
        for (AdjustBill.Row row : adjustBill.getRows()) {
            compare.add(new CompareDataPojo(row.getIndex(), row.getMembers().get(SysDimensionEnum.BudgetPeriod.getNumber()),
                    cellOf(adjustBill, row)));
        }
        return compare;
    }

    @Override
    public Collection<IBudgetBalance> queryBudgetBalance(AdjustBill adjustBill, List<CompareDataPojo> compareData) {
        List<Map<String, String>> cells = new ArrayList<>(compareData.size());
        compareData.forEach(pojo -> cells.add(pojo.getMembers()));
        return new BgControlCallerImpl().queryBalance(adjustBill.getModel().getId(), cells, null, true, true,
                adjustBill.getBizModel() == null ? null : adjustBill.getBizModel().getId());
    }

    /** The members of the row's cell: its period first, the header's, then the row's own. */
    private static Map<String, String> cellOf(AdjustBill adjustBill, AdjustBill.Row row) {
        Map<String, String> cell = new LinkedHashMap<>(16);
        String period = SysDimensionEnum.BudgetPeriod.getNumber();
        if (row.getMembers().containsKey(period)) {
            cell.put(period, row.getMembers().get(period));
        }
        cell.putAll(adjustBill.getHeadMembers());
        cell.putAll(row.getMembers());
        return cell;
    }

    /** The key of a cell in getRowBudgetData: its members "dimension@member" joined by "!!", its period first. */
    private static String keyOf(Map<String, String> cell) {
        StringJoiner key = new StringJoiner("!!");
        cell.forEach((dim, number) -> key.add(dim + "@" + number));
        return key.toString();
    }

    /** What bills executed on each row's cell. */
    private static Map<String, BigDecimal> executedOf(AdjustBill adjustBill) {
        Map<String, BigDecimal> executed = new LinkedHashMap<>(16);
        for (AdjustBill.Row row : adjustBill.getRows()) {
            Map<String, String> cell = cellOf(adjustBill, row);
            if (executed.containsKey(keyOf(cell))) {
                continue;
            }
            for (IBudgetBalance balance : new BgControlCallerImpl().queryBalance(adjustBill.getModel().getId(),
                    Collections.singletonList(cell), null, true, false, adjustBill.getBizModel() == null ? null : adjustBill.getBizModel().getId())) {
                executed.merge(keyOf(cell), balance.getExecute(), BigDecimal::add);
            }
        }
        return executed;
    }

    /** What the cube holds for the cell (its change type left out) in the account's data set, else in the model's. */
    private static BigDecimal budgetOf(Long modelId, Map<String, String> cell) {
        Member account = ModelCacheContext.getOrCreate(modelId).getMember(SysDimensionEnum.Account.getNumber(), 0L,
                cell.get(SysDimensionEnum.Account.getNumber()));
        return BgControlCallerImpl.budgetOf(modelId, account == null ? null : account.getId(), cell);
    }
}
