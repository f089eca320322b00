/*
 * Reads and rewrites the rows of eb_bailorg_entity, one per pair of a model's budget organization
 * and an organization that may act for it, with a flag for the default pair. getBailOrgRelation
 * gathers one organization's rows into a BailOrgRelation. allocateBailOrgRelation builds such
 * relations for members about to be saved, and saveBailOrgRelation writes them back by deleting,
 * then recreating, every row of the given organizations. The single shared instance holds no state
 * between calls.
 */
package kd.epm.eb.business.bailorg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bailorg.pojo.BailOrgRelation;

/**
 * Relations between budget organizations (members of the Entity dimension) and the organizations
 * trusted to act for them (bail orgs), kept in eb_bailorg_entity.
 */
public class BailOrgService {
    static final String ENTITY = "eb_bailorg_entity";
    private static final String FIELDS = "id,model,entity,entitynumber,bailorg,isdefault";

    private static final BailOrgService INSTANCE = new BailOrgService();

    public static BailOrgService getInstance() {
        return INSTANCE;
    }

    /** Default bail org id by entity number, for the given entity numbers of the model. */
    public Map<String, Long> getDefaultBailOrgIds(long modelId, Set<String> entityNumbers) {
        Map<String, Long> result = new HashMap<>(16);
        // An empty or null set returns an empty map without querying.
        if (entityNumbers == null || entityNumbers.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("entitynumber", "in", entityNumbers)
                .and("isdefault", "=", true);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray())) {
            // If one number has several default rows, the last one read wins.
            result.put(row.getString("entitynumber"), row.getLong("bailorg"));
        }
        return result;
    }

    /** The relation of one budget organization, or null when it has none. */
    public BailOrgRelation getBailOrgRelation(Long modelId, String entityNumber) {
        QFilter filter = new QFilter("model", "=", modelId).and("entitynumber", "=", entityNumber);
        BailOrgRelation relation = null;
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray())) {
            // The relation, and its entity id, come from the first row read.
            if (relation == null) {
                relation = new BailOrgRelation(entityNumber, row.getLong("entity"));
            }
            relation.getBailIds().add(row.getLong("bailorg"));
            if (row.getBoolean("isdefault")) {
                // When more than one row is flagged as default, the last one read becomes the
                // default.
                relation.setDefaultBailId(row.getLong("bailorg"));
            }
        }
        return relation;
    }

    /** Number and name of each view of the dimension in the model. */
    public List<Object[]> getDimensionViews(Long modelId, String dimNumber) {
        QFilter filter = new QFilter("model", "=", modelId).and("dimension.number", "=", dimNumber);
        List<Object[]> views = new ArrayList<>(16);
        // Views come back sorted by number, as [number, name] pairs.
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "number,name", filter.toArray(), "number")) {
            views.add(new Object[]{row.getString("number"), row.getString("name")});
        }
        return views;
    }

    /**
     * Relations for members about to be saved: a member keeps its stored relations; a new member
     * is trusted to itself by default.
     */
    public Map<String, BailOrgRelation> allocateBailOrgRelation(Long modelId, List<DynamicObject> members) {
        Map<String, BailOrgRelation> result = new LinkedHashMap<>(16);
        if (members == null) {
            return result;
        }
        for (DynamicObject member : members) {
            String number = member.getString("number");
            // This runs one query per member.
            BailOrgRelation relation = getBailOrgRelation(modelId, number);
            if (relation == null) {
                relation = new BailOrgRelation(number, member.getLong("id"));
                // A new member's default is its own id.
                relation.setDefaultBailId(member.getLong("id"));
            } else {
                // A stored relation keeps its bail orgs and default but takes the member's current
                // id.
                relation.setEntityId(member.getLong("id"));
            }
            result.put(number, relation);
        }
        return result;
    }

    /** Replaces the stored relations of the given organizations. */
    public void saveBailOrgRelation(Long modelId, Map<String, BailOrgRelation> relations) {
        if (relations == null || relations.isEmpty()) {
            return;
        }
        // Every row of the given numbers is deleted before the new ones are saved, so a relation
        // with no bail ids ends up with no rows at all.
        DeleteServiceHelper.delete(ENTITY, new QFilter("model", "=", modelId)
                .and("entitynumber", "in", relations.keySet()).toArray());
        List<DynamicObject> rows = new ArrayList<>(relations.size());
        for (BailOrgRelation relation : relations.values()) {
            for (Long bailId : relation.getBailIds()) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("model", modelId);
                row.set("entity", relation.getEntityId());
                row.set("entitynumber", relation.getEntityNumber());
                row.set("bailorg", bailId);
                // Only the row whose bail id equals the default is flagged; if the default is not
                // among the bail ids, no row is flagged.
                row.set("isdefault", bailId.equals(relation.getDefaultBailId()));
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
