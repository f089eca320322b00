package kd.epm.eb.common.approveBill.Entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Allocation records of an approval type's scope: each a template and/or a member (or a custom
 * property value) with its range, keyed by its sign "templateId#entityId#entity type" and held as
 * the values of its row (the allocation grid's fields, and "template", "entity", "entitytypeclass").
 */
public class AllocateRecord {
    private final Map<String, Map<String, Object>> records = new LinkedHashMap<>();

    public Map<String, Map<String, Object>> getRecords() {
        return records;
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }
}
