// Stand-in for the host platform: the data provider of a list: a page of the records of the list's
// entity that meet its filters, from the in-memory store, in the list's order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.launcher.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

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
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityId), null);
        int end = limit < 1 ? records.size() : Math.min(records.size(), start + limit);
        for (int i = Math.max(0, start); i < end; i++) {
            rows.add(DataStore.toObject(entityId, records.get(i)));
        }
        return rows;
    }

    /** The most rows the list reads at once (the host's limit of a list query). */
    public int getMaxCount() {
        return 10000;
    }

    /** How many rows the list has in all. */
    public int getRealCount() {
        return matching().size();
    }

    /** How many records of the list's entity meet its filters (all pages). */
    public int getBillDataCount() {
        return matching().size();
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    private List<Map<String, Object>> matching() {
        if (entityId == null) {
            return new ArrayList<>();
        }
        // a filter on an entry's field ("entry.field") is met by a record of which a row of the entry meets it
        return DataStore.sort(DataStore.find(entityId, r -> QueryServiceHelper.matchesAny(r, filters.toArray(new QFilter[0]))), orderBy);
    }

    /** What the last query found. */
    public static class QueryResult {
        private int dataCount;

        public void setDataCount(int dataCount) {
            this.dataCount = dataCount;
        }
    }
}
