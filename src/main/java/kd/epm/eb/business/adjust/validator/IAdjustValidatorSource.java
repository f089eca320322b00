package kd.epm.eb.business.adjust.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.model.DynamicInfoCollection;

/**
 * An adjustment bill as its checks read it: the bill's page, or each bill of a list in turn. It
 * gives the bill's header values and entries, and the grid of its rows (entryentity: a row's
 * members in adj fields, one numbered column group a period), which it builds from the bill's
 * detail (adjdetailentity: one record a row and period, ordersign "row:column").
 */
public interface IAdjustValidatorSource {
    /** The applications that open bills from the workflow's pages (the approval's own forms). */
    Set<String> wfApps = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("wf", "wftask")));

    Long getModelId();

    Long getBizModelId();

    /** The bill's adjustment rule; 0 when it has none. */
    Long getAdjustRuleId();

    /** Whether the bill is of an expense budget model (periods in multperiod, no metric). */
    boolean isExpenseBudget();

    /** Whether the bill's rows adjust the internal company too. */
    boolean isShowIC();

    /** A header value of the bill. */
    Object getValue(String prop);

    DynamicObjectCollection getEntryEntity(String prop);

    DynamicObject getEntryRowEntity(String prop, int rowIndex);

    void batchCreateNewEntryRow(String prop, int rowCount);

    void deleteEntryData(String prop);

    /** Locks (or frees) these fields of the grid's row. */
    void setEnable(Boolean enable, int rowIndex, String... keys);

    /** The user-defined dimensions the bill's rows may have, with their grid columns (controlkey). */
    DynamicInfoCollection getCustomDimsInfoCache();

    /**
     * Builds the grid from the bill's detail: a row for each row number of the records' ordersign
     * (a record without one a row of its own), its members from its first record, each record's
     * period and amounts in the column group its ordersign names; an empty amount is 0. With
     * needQuery the members are read again from their entities (the records a file's import gives
     * hold their number and name only).
     */
    default void convertToAdjustEntity(boolean needQuery) {
        boolean isEb = isExpenseBudget();
        List<String> keys = AbstractAdjustValidator.getEntityKeys(isEb);
        String[] groupKeys = AbstractAdjustValidator.getPeriodGroupKeys(isEb);
        Map<Integer, List<DynamicObject>> rows = new TreeMap<>();
        List<DynamicObject> unsigned = new ArrayList<>(4);
        for (DynamicObject detail : getEntryEntity(AbstractAdjustValidator.DETAIL)) {
            String sign = detail.getString("ordersign");
            if (sign == null || !sign.contains(":")) {
                unsigned.add(detail);
            } else {
                rows.computeIfAbsent(Integer.valueOf(sign.split(":")[0]), row -> new ArrayList<>(4)).add(detail);
            }
        }
        List<List<DynamicObject>> groups = new ArrayList<>(rows.values());
        unsigned.forEach(detail -> groups.add(Collections.singletonList(detail)));
        deleteEntryData(AbstractAdjustValidator.GRID);
        if (groups.isEmpty()) {
            return;
        }
        batchCreateNewEntryRow(AbstractAdjustValidator.GRID, groups.size());
        for (int i = 0; i < groups.size(); i++) {
            DynamicObject row = getEntryRowEntity(AbstractAdjustValidator.GRID, i);
            DynamicObject first = groups.get(i).get(0);
            for (String key : keys) {
                row.set(AbstractAdjustValidator.ADJ + key, reread(first.get(key), needQuery));
            }
            row.set("adjgroupnum", first.get("groupnum"));
            for (DynamicObject detail : groups.get(i)) {
                String sign = detail.getString("ordersign");
                if (sign == null || !sign.contains(":")) {
                    continue;
                }
                String column = sign.split(":")[1];
                for (String groupKey : groupKeys) {
                    Object value = detail.get(groupKey);
                    if (groupKey.equals(groupKeys[0])) {
                        value = reread(value, needQuery);
                    } else if (value == null && AbstractAdjustValidator.AMOUNTS.contains(groupKey)) {
                        value = BigDecimal.ZERO;
                    }
                    row.set(AbstractAdjustValidator.ADJ + groupKey + column, value);
                }
            }
        }
    }

    /** The member as its entity keeps it (needQuery), else as it is. */
    private static Object reread(Object member, boolean needQuery) {
        if (!needQuery || !(member instanceof DynamicObject) || ((DynamicObject) member).getPkValue() == null
                || ((DynamicObject) member).getDataEntityType() == null) {
            return member;
        }
        DynamicObject stored = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) member).getPkValue(),
                ((DynamicObject) member).getDataEntityType().getName());
        return stored == null ? member : stored;
    }
}
