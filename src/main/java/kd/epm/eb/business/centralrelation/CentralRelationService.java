/*
 * Reads and writes central ranges, their schemes and the schemes' relation rows, and the member
 * quotes those rows make. Range getters all go through one loader and fall back to empty or zero
 * values when the range is missing. The two tree builders turn ranges into navigation nodes.
 * Relation rows pass to and from CentralRelationRecord, with each row's other-dimension members
 * kept as JSON in dimmember. Saving relation rows or quotes only adds records, so replacing a
 * scheme's relations means first calling delCentralRelation and
 * delCentralRelationRelationMemberQuote for that scheme.
 */
package kd.epm.eb.business.centralrelation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.quote.QuoteSave;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;

/**
 * Central ("归口") relations: a range (eb_centralrelrange: model, bizmodel, status, dimview = the
 * Entity view, entityrange = the entities, dimentry = the other dimensions with their views)
 * and, per entity of a range, schemes (eb_centralrelscheme: centralrange, entity, number, name)
 * holding the relation rows (eb_centralrelation: scheme, entity, seq, status, enabledate, disabledate,
 * modifier, modifydate, and dimmember: the members of each other dimension as JSON).
 */
public class CentralRelationService {
    /**
     * Entity names of the range, scheme and relation tables, and the stored status value that
     * means enabled; any other status reads as disabled. ENTITY is the dimension number that heads
     * every view map.
     */
    static final String RANGE = "eb_centralrelrange";
    static final String SCHEME = "eb_centralrelscheme";
    static final String RELATION = "eb_centralrelation";
    static final String ENABLED = "1";
    static final String ENTITY = "Entity";

    private static final CentralRelationService INSTANCE = new CentralRelationService();

    public static CentralRelationService getInstance() {
        return INSTANCE;
    }

    /**
     * A null id returns null without querying, and every getter below then gives an empty map,
     * false or 0.
     */
    private DynamicObject range(Long rangeId) {
        return rangeId == null ? null : BusinessDataServiceHelper.loadSingle(rangeId, RANGE);
    }

    /**
     * A reference field comes back as a DynamicObject when the row was fully loaded, so its id is
     * read from it. On rows from QueryServiceHelper the field holds the id itself and is read as a
     * long.
     */
    private static long idOf(DynamicObject row, String field) {
        Object value = row.get(field);
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : row.getLong(field);
    }

    /** Whether the range is enabled. */
    public boolean getCentralRangeStatus(Long rangeId) {
        DynamicObject range = range(rangeId);
        // Only the stored value "1" counts as enabled; a missing range is disabled.
        return range != null && ENABLED.equals(range.getString("status"));
    }

    public Long getCentralRangeBizModelId(Long rangeId) {
        DynamicObject range = range(rangeId);
        // A missing range or a null id yields 0 rather than null.
        return range == null ? 0L : idOf(range, "bizmodel");
    }

    /** The view of the Entity dimension in the range; 0 for the dimension itself. */
    public Long getCentralRangeDimViewId(Long rangeId) {
        DynamicObject range = range(rangeId);
        return range == null ? 0L : idOf(range, "dimview");
    }

    /** The view of each dimension of the range, by dimension number. */
    public Map<String, Long> getCentralRangeDimView(Long rangeId) {
        // Insertion order puts Entity first and then the other dimensions in their dimentry order.
        Map<String, Long> views = new LinkedHashMap<>(8);
        DynamicObject range = range(rangeId);
        if (range == null) {
            return views;
        }
        // If dimentry also lists Entity, its view replaces this value but the key keeps its first
        // position.
        views.put(ENTITY, idOf(range, "dimview"));
        DynamicObjectCollection dims = range.getDynamicObjectCollection("dimentry");
        if (dims != null) {
            for (DynamicObject dim : dims) {
                Object dimension = dim.get("dimension");
                // The dimension reference may be loaded as an object, whose number is used, or
                // stored as plain text.
                String number = dimension instanceof DynamicObject ? ((DynamicObject) dimension).getString("number") : dim.getString("dimension");
                views.put(number, idOf(dim, "view"));
            }
        }
        return views;
    }

    /** The numbers of the dimensions of the range. */
    public Set<String> getCentralRangeDim(Long rangeId) {
        // A fresh set, so callers may change it without touching any view map.
        return new LinkedHashSet<>(getCentralRangeDimView(rangeId).keySet());
    }

    /** A node for the range, with a node "rangeId_entityId" for each of its entities. */
    public TreeNode buildTreeNode(DynamicObject range, boolean withEntities, boolean disabled, boolean opened) {
        long rangeId = range.getLong("id");
        Object bizModel = range.get("bizmodel");
        // Without a loaded business model, the node text falls back to the range id. The node's
        // parent id is "0".
        String text = bizModel instanceof DynamicObject ? ((DynamicObject) bizModel).getString("name") : String.valueOf(rangeId);
        TreeNode node = new TreeNode("0", String.valueOf(rangeId), text);
        node.setDisabled(disabled);
        node.setIsOpened(opened);
        if (withEntities) {
            Object entities = range.get("entityrange");
            if (entities instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) entities) {
                    Object entity = row.get("fbasedataid");
                    if (entity instanceof DynamicObject) {
                        DynamicObject e = (DynamicObject) entity;
                        // Child ids join range and entity ids; for example, range 10 and entity 25
                        // give "10_25". Rows whose fbasedataid is not an object are skipped.
                        TreeNode child = new TreeNode(node.getId(), rangeId + "_" + e.getLong("id"), e.getString("name"));
                        child.setLongNumber(e.getString("number"));
                        node.addChild(child);
                    }
                }
            }
        }
        return node;
    }

    /**
     * The ranges of the business model, each with its schemes as leaves (id: the scheme's id; data:
     * budgetOrgId, the scheme's entity, and budgetOrgViewId, the range's Entity view), under the first
     * range's node, whose data holds the number of leaves (leafCounts); null when it has none.
     */
    public TreeNode buildLeftTree(Long bizModelId) {
        // Ranges are loaded with their entity range. The schemes of each range are then queried
        // one range at a time.
        DynamicObject[] ranges = BusinessDataServiceHelper.load(RANGE, "id,model,bizmodel,status,dimview,entityrange",
                new QFilter("bizmodel", "=", bizModelId).toArray());
        if (ranges.length == 0) {
            return null;
        }
        // The first range's node becomes the root; every later range node is added under it,
        // beside the first range's scheme leaves.
        TreeNode holder = null;
        int leaves = 0;
        for (DynamicObject range : ranges) {
            TreeNode node = buildTreeNode(range, false, false, true);
            for (DynamicObject scheme : QueryServiceHelper.query(SCHEME, "id,name,entity",
                    new QFilter("centralrange", "=", range.getLong("id")).toArray())) {
                // The leaf id is the scheme id as text, and its parent is the range node.
                TreeNode leaf = new TreeNode(node.getId(), scheme.getString("id"), scheme.getString("name"));
                HashMap<String, Object> data = new HashMap<>(4);
                data.put("budgetOrgId", idOf(scheme, "entity"));
                data.put("budgetOrgViewId", idOf(range, "dimview"));
                leaf.setData(data);
                node.addChild(leaf);
                leaves++;
            }
            if (holder == null) {
                holder = node;
            } else {
                holder.addChild(node);
            }
        }
        // The count covers the schemes of all ranges; for example, ranges with 2 and 3 schemes
        // give leafCounts "5". The root is never null here, because an empty result returned
        // earlier.
        HashMap<String, String> counts = new HashMap<>(2);
        counts.put("leafCounts", String.valueOf(leaves));
        holder.setData(counts);
        return holder;
    }

    /** A number for the default scheme of an entity in a range, not taken in the model yet. */
    public String getDefaultRelSchemeNumber(Long modelId, Long entityId, Long rangeId) {
        // The number is built as "CRS_rangeId_entityId", and a suffix is added until no scheme has
        // it. For example, range 7 and entity 42 try "CRS_7_42", then "CRS_7_42_1" and
        // "CRS_7_42_2". The lookup filters on the number alone, across every scheme.
        String base = "CRS_" + rangeId + "_" + entityId;
        String number = base;
        for (int i = 1; QueryServiceHelper.exists(SCHEME, new QFilter("number", "=", number).toArray()); i++) {
            number = base + "_" + i;
        }
        return number;
    }

    public boolean existRelScheme(Long schemeId) {
        // A null id gives false without a query.
        return schemeId != null && QueryServiceHelper.exists(SCHEME, schemeId);
    }

    /** Deletes the relation rows of the schemes. */
    public void delCentralRelation(Collection<Long> schemeIds) {
        // A null or empty collection does nothing.
        if (schemeIds != null && !schemeIds.isEmpty()) {
            DeleteServiceHelper.delete(RELATION, new QFilter("scheme", "in", schemeIds).toArray());
        }
    }

    /** Deletes the member references that the schemes' relations made (t_eb_memberquoteentry). */
    public void delCentralRelationRelationMemberQuote(Collection<Long> schemeIds) {
        if (schemeIds == null || schemeIds.isEmpty()) {
            return;
        }
        // There is one parameter pair per scheme. The source type is the one that
        // addCentralRelationRecordQuote writes and the source id is the scheme id, so only quotes
        // made by those schemes' relations are removed.
        List<Object[]> params = new ArrayList<>(schemeIds.size());
        for (Long schemeId : schemeIds) {
            params.add(new Object[]{MemberQuoteResourceEnum.CentralRelRange.getType(), schemeId});
        }
        // This is plain SQL on the epm route, run as one batch.
        DB.executeBatch(DBRoute.of("epm"), "delete from t_eb_memberquoteentry where fsourcetype = ? and fsourceid = ?", params);
    }

    /** The dimension views (id, number, name) that the members of the records name, by id. */
    public Map<Long, DynamicObject> getCentralDimViewMap(List<CentralRelationRecord> records) {
        Map<Long, DynamicObject> views = new LinkedHashMap<>(16);
        Set<Long> viewIds = new LinkedHashSet<>(16);
        if (records != null) {
            for (CentralRelationRecord record : records) {
                // Each record maps a dimension number to its member conditions, and every
                // condition may carry a view id.
                for (List<MemberCondition> conditions : record.getCentralDimMemberInfo().values()) {
                    if (conditions == null) {
                        continue;
                    }
                    for (MemberCondition condition : conditions) {
                        String viewId = condition.getViewId();
                        // Blank ids and "0", which stands for the dimension itself rather than a
                        // view, are skipped. A non-numeric id would make Long.valueOf throw
                        // NumberFormatException.
                        if (viewId != null && !viewId.isEmpty() && !"0".equals(viewId)) {
                            viewIds.add(Long.valueOf(viewId));
                        }
                    }
                }
            }
        }
        // Without any view ids, no query is made.
        if (viewIds.isEmpty()) {
            return views;
        }
        for (DynamicObject view : QueryServiceHelper.query("eb_dimensionview", "id,number,name",
                new QFilter("id", "in", viewIds).toArray())) {
            views.put(view.getLong("id"), view);
        }
        return views;
    }

    /** The relation rows of the scheme in order, as records; only the enabled ones if asked. */
    public List<CentralRelationRecord> getCentralRelationRecord(Long schemeId, boolean onlyEnabled) {
        List<CentralRelationRecord> records = new ArrayList<>(16);
        // With onlyEnabled, the filter is narrowed to rows whose status is "1".
        QFilter filter = new QFilter("scheme", "=", schemeId);
        if (onlyEnabled) {
            filter = filter.and(new QFilter("status", "=", ENABLED));
        }
        for (DynamicObject row : QueryServiceHelper.query(RELATION,
                "scheme,entity,seq,status,enabledate,disabledate,modifier,modifydate,dimmember", filter.toArray(), "seq")) {
            // Rows arrive ordered by seq, so the list keeps the stored order.
            CentralRelationRecord record = new CentralRelationRecord();
            record.setSchemeId(row.getLong("scheme"));
            record.setEntityId(row.getLong("entity"));
            record.setSeq(row.getInt("seq"));
            record.setStatus(ENABLED.equals(row.getString("status")));
            record.setEnableDate(row.getDate("enabledate"));
            record.setDisableDate(row.getDate("disabledate"));
            record.setModifier(row.getLong("modifier"));
            record.setModifyDate(row.getDate("modifydate"));
            String members = row.getString("dimmember");
            if (members != null && !members.isEmpty()) {
                // OrderedField keeps the JSON key order, so dimensions come back in the order they
                // were stored. Each value is turned back into text and parsed as a list of
                // MemberCondition. For example, {"Account":[…],"Project":[…]} adds Account first,
                // then Project.
                for (Map.Entry<String, Object> dim : JSON.parseObject(members, Feature.OrderedField).entrySet()) {
                    record.addCentralDimMemberInfo(dim.getKey(), JSON.parseArray(String.valueOf(dim.getValue()), MemberCondition.class));
                }
            }
            records.add(record);
        }
        return records;
    }

    /** Saves the records as relation rows of their schemes, in order. */
    public void saveCentralRelationRecord(List<CentralRelationRecord> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        // Caches the scheme row per scheme id, so records sharing a scheme query it only once.
        Map<Long, DynamicObject> schemes = new HashMap<>(4);
        List<DynamicObject> rows = new ArrayList<>(records.size());
        int seq = 0;
        for (CentralRelationRecord record : records) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(RELATION);
            row.set("scheme", schemes.computeIfAbsent(record.getSchemeId(),
                    id -> QueryServiceHelper.queryOne(SCHEME, "id,number,name,centralrange,entity", new QFilter("id", "=", id).toArray())));
            row.set("entity", record.getEntityId());
            // A zero seq takes the next value of a running counter, while any other seq is kept.
            // For example, seqs 0, 5, 0 are saved as 1, 5, 2.
            row.set("seq", record.getSeq() == 0 ? ++seq : record.getSeq());
            row.set("status", record.isStatus() ? ENABLED : "0");
            row.set("enabledate", record.getEnableDate());
            row.set("disabledate", record.getDisableDate());
            row.set("modifier", record.getModifier());
            row.set("modifydate", record.getModifyDate());
            // This JSON is the form that getCentralRelationRecord parses back.
            row.set("dimmember", JSON.toJSONString(record.getCentralDimMemberInfo()));
            rows.add(row);
        }
        // All rows are saved in one call. Existing rows of the schemes are left in place.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Records that the schemes of the records quote their members (not their custom property
     * values): the organisations and each dimension's members.
     */
    public void addCentralRelationRecordQuote(Long modelId, Long bizModelId, List<CentralRelationRecord> records) {
        if (records == null || records.isEmpty()) {
            return;
        }
        // The model cache resolves dimension numbers to dimension ids.
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        List<MemberQuoteDao> quotes = new ArrayList<>(16);
        for (CentralRelationRecord record : records) {
            // The Entity dimension is looked up for each record. If the model has none, no
            // organisation quote is made.
            Dimension entity = cache.getDimension(ENTITY);
            if (entity != null) {
                // Each record quotes its one entity, with the scheme as the source.
                quotes.add(new MemberQuoteDao(modelId, bizModelId, entity.getId(), record.getEntityId(),
                        MemberQuoteResourceEnum.CentralRelRange, record.getSchemeId()));
            }
            for (Map.Entry<String, List<MemberCondition>> dim : record.getCentralDimMemberInfo().entrySet()) {
                Dimension dimension = cache.getDimension(dim.getKey());
                if (dimension == null || dim.getValue() == null) {
                    continue;
                }
                List<Long> memberIds = new ArrayList<>(dim.getValue().size());
                for (MemberCondition condition : dim.getValue()) {
                    // Property conditions are skipped, and a null isProp counts as not a property.
                    // Conditions with a null id are also skipped, and the other ids are parsed as
                    // longs.
                    if (!Boolean.TRUE.equals(condition.isProp()) && condition.getId() != null) {
                        memberIds.add(Long.valueOf(condition.getId()));
                    }
                }
                // A dimension whose conditions are all properties adds no quote.
                if (!memberIds.isEmpty()) {
                    quotes.add(new MemberQuoteDao(modelId, bizModelId, dimension.getId(), memberIds,
                            MemberQuoteResourceEnum.CentralRelRange, record.getSchemeId()));
                }
            }
        }
        // All quotes of all records are saved in one call.
        QuoteSave.get().save(quotes);
    }
}
