package kd.epm.eb.business.decompose.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;

/**
 * The members the platform keeps for decomposition (virtual members, numbered "..._inv").
 */
public class CusMemberServiceHelper {

    private CusMemberServiceHelper() {
    }

    /**
     * Deletes the member's record from its dimension's member entity and drops the model's cached
     * members, so the next read no longer sees it. A null member deletes nothing.
     */
    public static void delCosmicMember(Long modelId, Member member) {
        if (member == null || member.getDimension() == null) {
            return;
        }
        DeleteServiceHelper.delete(member.getDimension().getMemberModel(),
                new QFilter("model", "=", modelId).and("id", "=", member.getId()).toArray());
        ModelCacheContext.removeModel(modelId);
    }
}
