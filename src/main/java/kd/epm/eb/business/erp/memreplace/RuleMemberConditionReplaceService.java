package kd.epm.eb.business.erp.memreplace;

import java.util.List;

import kd.epm.eb.business.erp.dto.ErpDisMemberReplaceDto;
import kd.epm.eb.common.cache.IModelCacheHelper;

/**
 * Replaces the member ranges of distributed business rules (their scopes and formulas).
 */
public class RuleMemberConditionReplaceService extends MemberConditionReplaceService {

    public RuleMemberConditionReplaceService(List<ErpDisMemberReplaceDto> records, IModelCacheHelper modelCache) {
        super(records, modelCache);
    }
}
