package kd.epm.eb.common.sonmodel;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;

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
     * that the main model handed down (eb_mainsubmodel_rele: submodel, entity, number).
     */
    public boolean validateDimControl(Long modelId, String dimNumber, Long memberId) {
        Member member = ModelCacheContext.getOrCreate(modelId).getMember(dimNumber, 0L, memberId);
        if (member == null || member.isLeaf()) {
            return false;
        }
        return QueryServiceHelper.exists("eb_mainsubmodel_rele", new QFilter[]{new QFilter("submodel", "=", modelId),
                new QFilter("entity", "=", MainSubModelEnum.MEMBER.getEntity()), new QFilter("number", "=", member.getNumber())});
    }
}
