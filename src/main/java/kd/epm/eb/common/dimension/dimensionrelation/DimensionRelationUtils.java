package kd.epm.eb.common.dimension.dimensionrelation;

import kd.epm.eb.common.cache.impl.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.excel.CellDropdown;

/**
 * Dimension relations (which members of one dimension go with which of another). A relation
 * (epm_dimensionrelation: model, number, enable, affectrange, entries "entryentity" of dimension,
 * dimviews and, for one by property, property) lists its dimensions in order; each of its valid
 * combinations is a record of epm_dimmemberrelation (relationid, members = "Dim=member" pairs
 * joined by "|"). A member is in a combination when it is the combination's member or above it.
 */
public class DimensionRelationUtils {

    static final String RELATION = "epm_dimensionrelation";
    static final String COMBINATION = "epm_dimmemberrelation";

    /**
     * Adds to the related member numbers the non-leaf members above them in the view, so that
     * their parents still show in a member tree.
     */
    public static void mergeNotLeafMember(IModelCacheHelper modelCache, Long viewId, String dimNumber,
                                          Set<String> relationMembers) {
        if (modelCache == null || relationMembers == null || relationMembers.isEmpty()) {
            return;
        }
        for (String number : new ArrayList<>(relationMembers)) {
            Member member = modelCache.getMember(dimNumber, viewId, number);
            Member parent = member == null ? null : member.getParent();
            while (parent != null && parent != member) {
                if (!relationMembers.add(parent.getNumber())) {
                    break;
                }
                member = parent;
                parent = parent.getParent();
            }
        }
    }

    /** Dimension number to the member numbers that the valid combinations of the relations use. */
    public static Map<String, Set<String>> getRelationMap(long modelId, long bizModelId, List<Long> relationIds) {
        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (List<Map<String, String>> combinations : combinations(relationIds).values()) {
            for (Map<String, String> combination : combinations) {
                for (Map.Entry<String, String> entry : combination.entrySet()) {
                    map.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>()).add(entry.getValue());
                }
            }
        }
        return map;
    }

    /**
     * Whether the members (dimension number to member number) go together under every relation:
     * for each relation that names any of their dimensions, some valid combination holds each of
     * them (the member itself or one below it). Members of dimensions outside the relations are
     * free. The period is the one the check is made for (0 for any).
     */
    public static boolean isValidRelation(IModelCacheHelper modelCache, long bizModelId, long periodId,
            Map<String, String> memberMap, Map<String, Set<String>> dimRelMap, List<Long> relationIds) {
        for (List<Map<String, String>> combinations : combinations(relationIds).values()) {
            if (combinations.isEmpty()) {
                continue;
            }
            Set<String> dims = new HashSet<>(combinations.get(0).keySet());
            dims.retainAll(memberMap.keySet());
            if (dims.isEmpty()) {
                continue;
            }
            boolean found = false;
            for (Map<String, String> combination : combinations) {
                boolean all = true;
                for (String dim : dims) {
                    if (!holds(modelCache, dim, memberMap.get(dim), combination.get(dim))) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * The ids of the leaf members of the dimension that make a valid relation with the members
     * already chosen (dimension to member number) under the relations.
     */
    public static Set<Long> getRelationMemId(IModelCacheHelper modelCache, Long bizModelId, String dimNumber, Long periodId,
            Map<String, String> chosenMembers, Map<String, Set<String>> dimRelMap, List<Long> relationIds) {
        Set<Long> ids = new LinkedHashSet<>();
        Dimension dimension = modelCache.getDimension(dimNumber);
        if (dimension == null) {
            return ids;
        }
        for (Member member : dimension.getAllMembers()) {
            if (!member.isLeaf()) {
                continue;
            }
            Map<String, String> memberMap = new HashMap<>(chosenMembers == null ? new HashMap<>() : chosenMembers);
            memberMap.put(dimNumber, member.getNumber());
            if (isValidRelation(modelCache, bizModelId == null ? 0L : bizModelId, periodId == null ? 0L : periodId, memberMap, dimRelMap, relationIds)) {
                ids.add(member.getId());
            }
        }
        return ids;
    }

    /** Whether one dimension is related by property in one of the relations and by member in another. */
    public static boolean isDimPropertyNotSameType(Long modelId, Long bizModelId, List<Long> relationIds) {
        Map<Long, Boolean> byProperty = new HashMap<>();
        for (List<DynamicObject> entries : entries(relationIds).values()) {
            for (DynamicObject entry : entries) {
                boolean property = entry.getLong("property") != 0L;
                Boolean before = byProperty.put(entry.getLong("dimension"), property);
                if (before != null && before != property) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether two of the relations share two or more dimensions (with the same views). */
    public static boolean isDimRepeat(Long modelId, Long bizModelId, List<Long> relationIds) {
        List<Set<String>> keys = new ArrayList<>();
        for (List<DynamicObject> entries : entries(relationIds).values()) {
            Set<String> relationKeys = new HashSet<>();
            for (DynamicObject entry : entries) {
                Set<Long> views = new TreeSet<>();
                DynamicObjectCollection viewRows = entry.getDynamicObjectCollection("dimviews");
                if (viewRows != null) {
                    for (DynamicObject view : viewRows) {
                        views.add(view.getLong("fbasedataid_id"));
                    }
                }
                relationKeys.add(entry.getLong("dimension") + "@" + views);
            }
            for (Set<String> other : keys) {
                Set<String> common = new HashSet<>(other);
                common.retainAll(relationKeys);
                if (common.size() >= 2) {
                    return true;
                }
            }
            keys.add(relationKeys);
        }
        return false;
    }

    /**
     * Whether the relations depend on each other in a circle: in a relation the last of its
     * dimensions depends on those before it.
     */
    public static boolean isCircle(Long modelId, Long bizModelId, List<Long> relationIds) {
        Map<Long, Set<Long>> dependsOn = new HashMap<>();
        for (List<DynamicObject> entries : entries(relationIds).values()) {
            if (entries.size() < 2) {
                continue;
            }
            Long last = entries.get(entries.size() - 1).getLong("dimension");
            for (int i = 0; i < entries.size() - 1; i++) {
                dependsOn.computeIfAbsent(last, k -> new HashSet<>()).add(entries.get(i).getLong("dimension"));
            }
        }
        for (Long dim : dependsOn.keySet()) {
            if (reachesItself(dim, dim, dependsOn, new HashSet<>())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The head of the sheet that the relation's combinations are imported from: one row with a
     * column a dimension of the relation, in its order ("*" and the dimension's name, and for a
     * dimension related by property the property's name), and for each such column the numbers of
     * the property's values to choose from.
     */
    public static Pair<List<String[]>, List<CellDropdown>> getHeadDataInfo(String relationId) {
        List<DynamicObject> entries = entries(Collections.singletonList(Long.valueOf(relationId))).getOrDefault(Long.valueOf(relationId), new ArrayList<>());
        String[] head = new String[entries.size()];
        List<CellDropdown> dropdowns = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject dimension = QueryServiceHelper.queryOne("epm_dimension", "name", new QFilter("id", "=", entries.get(i).getLong("dimension")).toArray());
            head[i] = "*" + (dimension == null ? "" : dimension.getString("name"));
            long propertyId = entries.get(i).getLong("property");
            if (propertyId != 0L) {
                DynamicObject property = QueryServiceHelper.queryOne("eb_customproperty", "name", new QFilter("id", "=", propertyId).toArray());
                head[i] += property == null ? "" : "." + property.getString("name");
                List<String> items = new ArrayList<>();
                for (DynamicObject value : QueryServiceHelper.query("eb_custompropertyvalue", "number", new QFilter("property", "=", propertyId).toArray(), "dseq")) {
                    items.add(value.getString("number"));
                }
                dropdowns.add(new CellDropdown(i, items));
            }
        }
        List<String[]> heads = new ArrayList<>(1);
        heads.add(head);
        return Pair.of(heads, dropdowns);
    }

    private static boolean reachesItself(Long start, Long current, Map<Long, Set<Long>> dependsOn, Set<Long> seen) {
        for (Long next : dependsOn.getOrDefault(current, new HashSet<>())) {
            if (next.equals(start)) {
                return true;
            }
            if (seen.add(next) && reachesItself(start, next, dependsOn, seen)) {
                return true;
            }
        }
        return false;
    }

    /** The entries (dimension, dimviews, property) of each relation, in order, by relation id. */
    private static Map<Long, List<DynamicObject>> entries(List<Long> relationIds) {
        Map<Long, List<DynamicObject>> map = new LinkedHashMap<>();
        if (relationIds == null || relationIds.isEmpty()) {
            return map;
        }
        for (DynamicObject relation : BusinessDataServiceHelper.load(RELATION, "id,entryentity.dimension,entryentity.dimviews,entryentity.property",
                new QFilter("id", "in", relationIds).toArray())) {
            List<DynamicObject> list = new ArrayList<>();
            DynamicObjectCollection rows = relation.getDynamicObjectCollection("entryentity");
            if (rows != null) {
                list.addAll(rows);
            }
            map.put(relation.getLong("id"), list);
        }
        return map;
    }

    /** The valid combinations (dimension number to member number) of each relation, by relation id. */
    private static Map<Long, List<Map<String, String>>> combinations(List<Long> relationIds) {
        Map<Long, List<Map<String, String>>> map = new LinkedHashMap<>();
        if (relationIds == null || relationIds.isEmpty()) {
            return map;
        }
        for (Long id : relationIds) {
            map.put(id, new ArrayList<>());
        }
        for (DynamicObject row : QueryServiceHelper.query(COMBINATION, "relationid,members",
                new QFilter("relationid", "in", relationIds).toArray())) {
            Map<String, String> combination = new LinkedHashMap<>();
            String members = row.getString("members");
            if (members != null && !members.isEmpty()) {
                for (String pair : members.split("\\|")) {
                    int at = pair.indexOf('=');
                    if (at > 0) {
                        combination.put(pair.substring(0, at), pair.substring(at + 1));
                    }
                }
            }
            map.computeIfAbsent(row.getLong("relationid"), k -> new ArrayList<>()).add(combination);
        }
        return map;
    }

    /** Whether the member is the combination's member or above it in its dimension. */
    private static boolean holds(IModelCacheHelper modelCache, String dim, String member, String combinationMember) {
        if (member == null || combinationMember == null) {
            return false;
        }
        if (member.equals(combinationMember)) {
            return true;
        }
        Member below = modelCache == null ? null : modelCache.getMember(dim, 0L, combinationMember);
        Member parent = below == null ? null : below.getParent();
        while (parent != null && parent != below) {
            if (member.equals(parent.getNumber())) {
                return true;
            }
            below = parent;
            parent = parent.getParent();
        }
        return false;
    }
}
