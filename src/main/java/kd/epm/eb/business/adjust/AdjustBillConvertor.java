package kd.epm.eb.business.adjust;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.common.adjust.AdjustBill;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;

/**
 * Reads an adjustment bill (eb_adjustbill, bgm_adjustbill: model, bizmodel, the header's version,
 * datatype, currency, changetype, audittrail, year, and the rows of adjdetailentity: entity,
 * account, metric, internalcompany, period or budgetperiod, customdim1..., adjustdata) as the
 * budget sees it.
 */
public class AdjustBillConvertor {
    private static final String DETAIL = "adjdetailentity";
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
        Map<String, Dimension> customDims = bizModel == null ? AdjustHelper.getCustomDimsByModel(model.getLong("id"))
                : AdjustHelper.getCustomDimsByBizModel(model.getLong("id"), bizModel.getLong("id"));
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(DETAIL);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            AdjustBill.Row billRow = new AdjustBill.Row(i);
            ROW_FIELDS.forEach((field, dim) -> {
                String number = numberOf(row, field);
                if (number != null) {
                    billRow.getMembers().put(dim, number);
                }
            });
            customDims.forEach((field, dim) -> {
                String number = numberOf(row, field);
                if (number != null) {
                    billRow.getMembers().put(dim.getNumber(), number);
                }
            });
            billRow.setAdjust(row.getBigDecimal("adjustdata"));
            if (!completedOnly || billRow.getMembers().containsKey(SysDimensionEnum.Entity.getNumber())
                    && billRow.getMembers().containsKey(SysDimensionEnum.Account.getNumber())) {
                adjustBill.getRows().add(billRow);
            }
        }
        return adjustBill;
    }

    /** The number of the member the field refers to; null when it has none. */
    private static String numberOf(DynamicObject data, String field) {
        Object value = data.containsProperty(field) ? data.get(field) : null;
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : null;
    }
}
