package kd.epm.eb.business.adjust;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;

/**
 * Reads an adjustment bill (eb_adjustbill, bgm_adjustbill: model, bizmodel, the header's version,
 * datatype, currency, changetype, audittrail, year, and the rows of adjdetailentity: entity,
 * account, metric, internalcompany, period or budgetperiod, customdim1..., adjustdata; or the rows
 * of the page's grid entryentity, the same fields with "adj" before them and numbered by period
 * column) as the budget sees it.
 */
public class AdjustBillConvertor {
    private static final String DETAIL = "adjdetailentity";
    private static final String GRID = "entryentity";
    private static final String ADJ = "adj";
    private static final Map<String, String> HEAD_FIELDS = new LinkedHashMap<>(8);
    private static final Map<String, String> ROW_FIELDS = new LinkedHashMap<>(8);

    static {
        HEAD_FIELDS.put("version", SysDimensionEnum.Version.getNumber());
        HEAD_FIELDS.put("datatype", SysDimensionEnum.DataType.getNumber());
        HEAD_FIELDS.put("currency", SysDimensionEnum.Currency.getNumber());
        HEAD_FIELDS.put("changetype", SysDimensionEnum.ChangeType.getNumber());
        HEAD_FIELDS.put("audittrail", SysDimensionEnum.AuditTrail.getNumber());
        HEAD_FIELDS.put("year", SysDimensionEnum.Year.getNumber());
        ROW_FIELDS.put("entity", SysDimensionEnum.Entity.getNumber());
        ROW_FIELDS.put("account", SysDimensionEnum.Account.getNumber());
        ROW_FIELDS.put("metric", SysDimensionEnum.Metric.getNumber());
        ROW_FIELDS.put("internalcompany", SysDimensionEnum.InternalCompany.getNumber());
        ROW_FIELDS.put("period", SysDimensionEnum.BudgetPeriod.getNumber());
        ROW_FIELDS.put("budgetperiod", SysDimensionEnum.BudgetPeriod.getNumber());
    }

    private AdjustBillConvertor() {
    }

    /** The bill of the data entity; with completedOnly the rows without an organisation or an account are left out. */
    public static AdjustBill dynamic2AdjustBill(DynamicObject bill, boolean completedOnly) {
        AdjustBill adjustBill = head(bill);
        Map<String, Dimension> customDims = customDims(bill);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(DETAIL);
        for (int i = 0; i < rows.size(); i++) {
            AdjustBill.Row billRow = row(i, rows.get(i), "", customDims);
            billRow.setAdjust(rows.get(i).getBigDecimal("adjustdata"));
            if (!completedOnly || billRow.getMembers().containsKey(SysDimensionEnum.Entity.getNumber())
                    && billRow.getMembers().containsKey(SysDimensionEnum.Account.getNumber())) {
                adjustBill.getRows().add(billRow);
            }
        }
        return adjustBill;
    }

    /** The bill on the page: its detail's records (adjdetailentity) of these numbers, each a row of the bill by its number. */
    public static AdjustBill dataModel2AdjustBill(IDataModel dataModel, Set<Integer> completedRowNums) {
        DynamicObject bill = dataModel.getDataEntity();
        AdjustBill adjustBill = head(bill);
        Map<String, Dimension> customDims = customDims(bill);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(DETAIL);
        for (int i : new TreeSet<>(completedRowNums)) {
            if (i < rows.size()) {
                AdjustBill.Row billRow = row(i, rows.get(i), "", customDims);
                billRow.setAdjust(rows.get(i).getBigDecimal("adjustdata"));
                adjustBill.getRows().add(billRow);
            }
        }
        return adjustBill;
    }

    /**
     * The bill on the page from its grid (entryentity): for each of these rows and each of these
     * period columns (from 0; the grid's column groups adjbudgetperiod1, ... adjperiod1, ...) that
     * holds a period, a row of the bill by the grid row's number.
     */
    public static AdjustBill dataModel2AdjustBill(IDataModel dataModel, Set<Integer> completedRowNums, Set<Integer> periodColumns) {
        DynamicObject bill = dataModel.getDataEntity();
        AdjustBill adjustBill = head(bill);
        Map<String, Dimension> customDims = customDims(bill);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(GRID);
        for (int i : new TreeSet<>(completedRowNums)) {
            if (i >= rows.size()) {
                continue;
            }
            DynamicObject gridRow = rows.get(i);
            for (int column : new TreeSet<>(periodColumns)) {
                String suffix = String.valueOf(column + 1);
                String period = numberOf(gridRow, ADJ + "budgetperiod" + suffix);
                period = period == null ? numberOf(gridRow, ADJ + "period" + suffix) : period;
                if (period == null) {
                    continue;
                }
                AdjustBill.Row billRow = row(i, gridRow, ADJ, customDims);
                billRow.getMembers().put(SysDimensionEnum.BudgetPeriod.getNumber(), period);
                billRow.setAdjust(gridRow.getBigDecimal(ADJ + "adjustdata" + suffix));
                adjustBill.getRows().add(billRow);
            }
        }
        return adjustBill;
    }

    /** The bill's model, business model and the members of its header. */
    private static AdjustBill head(DynamicObject bill) {
        AdjustBill adjustBill = new AdjustBill();
        DynamicObject model = (DynamicObject) bill.get("model");
        DynamicObject bizModel = bill.containsProperty("bizmodel") ? (DynamicObject) bill.get("bizmodel") : null;
        adjustBill.setModel(new BizModel(model));
        adjustBill.setBizModel(bizModel == null ? null : new BizModel(bizModel));
        HEAD_FIELDS.forEach((field, dim) -> {
            String number = numberOf(bill, field);
            if (number != null) {
                adjustBill.getHeadMembers().put(dim, number);
            }
        });
        return adjustBill;
    }

    /** The user-defined dimensions of the bill's business model (none: of its model), by field. */
    private static Map<String, Dimension> customDims(DynamicObject bill) {
        DynamicObject model = (DynamicObject) bill.get("model");
        DynamicObject bizModel = bill.containsProperty("bizmodel") ? (DynamicObject) bill.get("bizmodel") : null;
        return bizModel == null ? AdjustHelper.getCustomDimsByModel(model.getLong("id"))
                : AdjustHelper.getCustomDimsByBizModel(model.getLong("id"), bizModel.getLong("id"));
    }

    /** A row of the bill with the members of the data's fields (prefix "adj" on the grid). */
    private static AdjustBill.Row row(int index, DynamicObject data, String prefix, Map<String, Dimension> customDims) {
        AdjustBill.Row billRow = new AdjustBill.Row(index);
        ROW_FIELDS.forEach((field, dim) -> {
            String number = numberOf(data, prefix + field);
            if (number != null) {
                billRow.getMembers().put(dim, number);
            }
        });
        customDims.forEach((field, dim) -> {
            String number = numberOf(data, prefix + field);
            if (number != null) {
                billRow.getMembers().put(dim.getNumber(), number);
            }
        });
        return billRow;
    }

    /** The number of the member the field refers to; null when it has none. */
    private static String numberOf(DynamicObject data, String field) {
        Object value = data.containsProperty(field) ? data.get(field) : null;
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : null;
    }
}
