package kd.epm.eb.business.adjust.service;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.dao.adjust.CompareDataPojo;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * What an adjustment bill of one kind reads from the budget: the budget (or actual) data of its
 * rows, the cells to compare, and the balances of those cells.
 */
public interface IAdjustBillService {
    /** Row key -> (period index, amount) of the budget, or of the actual data when the bill asks for it. */
    Map<String, List<Pair<Integer, BigDecimal>>> getRowBudgetData(AdjustBill adjustBill);

    /** The budget cells the bill's rows change. */
    List<CompareDataPojo> getCompareDataList(AdjustBill adjustBill);

    /** The balances of the cells. */
    Collection<IBudgetBalance> queryBudgetBalance(AdjustBill adjustBill, List<CompareDataPojo> compareData);
}
