package kd.epm.eb.common.sonmodel;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BgmdMainSubControlHelper {

    private static final BgmdMainSubControlHelper INSTANCE = new BgmdMainSubControlHelper();

    private BgmdMainSubControlHelper() {
    }

    public static BgmdMainSubControlHelper getInstance() {
        return INSTANCE;
    }

    /** The ids of the sub models of the main model (eb_mainsubmodel_base: mainmodel, submodel). */
    public Set<Long> getAllSubIds(Long mainModelId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_mainsubmodel_base", "submodel",
                new QFilter("mainmodel", "=", mainModelId).toArray())) {
            ids.add(row.getLong("submodel"));
        }
        return ids;
    }

    /**
     * Whether the member may not take new children: in a sub model, a member that is not a leaf and
     * that the main model handed down (eb_mainsubmodel_rele: reledataid, the id of the data handed
     * down; reletype, its tree type).
     */
    public boolean validateDimControl(Long modelId, String dimNumber, Long memberId) {
        Member member = ModelCacheContext.getOrCreate(modelId).getMember(dimNumber, 0L, memberId);
        if (member == null || member.isLeaf()) {
            return false;
        }
        return isHandedDown(MainSubModelEnum.MEMBER, memberId);
    }

    /**
     * The ids of the copies, in the sub models, of the entity's records of these ids: the records of
     * the sub models with the same numbers.
     */
    public Set<Long> getDataIdsByIds(String entity, Set<Long> ids, Set<Long> subModelIds) {
        Set<Long> subDataIds = new LinkedHashSet<>();
        Set<String> numbers = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "number", new QFilter("id", "in", ids).toArray())) {
            numbers.add(row.getString("number"));
        }
        if (numbers.isEmpty() || subModelIds == null || subModelIds.isEmpty()) {
            return subDataIds;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "id",
                new QFilter("model", "in", subModelIds).and("number", "in", numbers).toArray())) {
            subDataIds.add(row.getLong("id"));
        }
        return subDataIds;
    }

    /**
     * Marks the entity's records of these ids (the copies in the sub models) with how their main
     * model's record changed (field subsign: "2" deleted, "3" changed).
     */
    public void updateSubSign(String entity, String sign, Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "id,subsign", new QFilter("id", "in", ids).toArray());
        for (DynamicObject row : rows) {
            row.set("subsign", sign);
        }
        if (rows.length > 0) {
            SaveServiceHelper.save(rows);
        }
    }

    /**
     * A copied record is the model's own, whatever its source was: it carries no mark of a change
     * in a main model (field subsign).
     */
    public void setDefaultValueWhenCopy(DynamicObject copy) {
        if (copy != null) {
            copy.set("subsign", null);
        }
    }

    /** Keeps the id and number of the rule row in focus in the page cache. */
    public void cacheFocusBizRuleRowInfo(String ruleIdString, String ruleNumberString, IPageCache pageCache) {
        pageCache.put("focusBizRuleRowId", ruleIdString);
        pageCache.put("focusBizRuleRowNumber", ruleNumberString);
    }

    /**
     * Whether a dimension new to the template takes its root member (the total) rather than its
     * "None" member: the template is one that a main model handed down to this sub model
     * (eb_mainsubmodel_rele: reledataid, reletype).
     */
    public boolean checkTemplateNewDimIsCollect(Long modelId, Long templateId) {
        return templateId != null && isHandedDown(MainSubModelEnum.TEMPLATE, templateId);
    }

    /** Whether the data of the tree type and id is one that a main model handed down (eb_mainsubmodel_rele: reledataid, reletype). */
    private boolean isHandedDown(MainSubModelEnum type, Long dataId) {
        return QueryServiceHelper.exists("eb_mainsubmodel_rele", new QFilter[]{new QFilter("reledataid", "=", dataId),
                new QFilter("reletype", "=", type.getTree())});
    }
}
