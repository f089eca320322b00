// Stand-in for the host platform: the data provider of a list: a page of the records of the list's
// entity that meet its filters, from the in-memory store, in the list's order.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.launcher.DataStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;
    private final QueryResult queryResult = new QueryResult();

    /** The list sets what the provider reads: the entity, its filters and the order ("f desc, g"). */
    public void setQuery(String entityId, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters == null ? new ArrayList<>() : new ArrayList<>(filters);
        this.orderBy = orderBy;
    }

    /** The rows from start, at most limit of them (all with a limit below 1). */
    public DynamicObjectCollection getData(int start, int limit) {
        List<Map<String, Object>> records = matching();
        queryResult.setDataCount(records.size());
        DynamicObjectType type = new DynamicObjectType(entityId);
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        int end = limit < 1 ? records.size() : Math.min(records.size(), start + limit);
        for (int i = Math.max(0, start); i < end; i++) {
            DynamicObject row = new DynamicObject(type);
            records.get(i).forEach(row::set);
            rows.add(row);
        }
        return rows;
    }

    /** How many rows the list has in all. */
    public int getRealCount() {
        return matching().size();
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    private List<Map<String, Object>> matching() {
        List<Map<String, Object>> records = new ArrayList<>();
        if (entityId == null) {
            return records;
        }
        for (Map<String, Object> record : DataStore.records(entityId)) {
            if (filters.stream().allMatch(f -> f == null || f.test(record))) {
                records.add(record);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Map<String, Object>> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<Map<String, Object>> one = Comparator.comparing(r -> r.get(words[0]), ListDataProvider::compare);
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    one = one.reversed();
                }
                order = order == null ? one : order.thenComparing(one);
            }
            records.sort(order);
        }
        return records;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** What the last query found. */
    public static class QueryResult {
        private int dataCount;

        public int getDataCount() {
            return dataCount;
        }

        public void setDataCount(int dataCount) {
            this.dataCount = dataCount;
        }
    }
}
