package kd.epm.eb.common.permission;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The current user's read and write permissions on the members of a business model's dimensions,
 * worked out once per dimension, view and permission and kept for the helper's use.
 */
public class MemberPermCacheServiceHelper implements IMemberPermCache {

    private final Long modelId;
    private final Long bizModelId;
    private final Map<String, Set<String>> permitted = new HashMap<>(8);

    private MemberPermCacheServiceHelper(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    /** The permissions of the current user (userId null) on the model's business model; the dimensions are those asked later. */
    public static MemberPermCacheServiceHelper build(Long userId, Object modelId, Long bizModelId, String[] dimNumbers) {
        return new MemberPermCacheServiceHelper(IDUtils.toLong(modelId), bizModelId);
    }

    /** The numbers of the dimension's members in the view that the user may not read; none when reading is not restricted. */
    public Set<String> getNopermMems(String dimNumber, Long viewId) {
        Set<String> readable = permitted(dimNumber, viewId, DimMembPermType.READ);
        Set<String> noPerm = new LinkedHashSet<>(16);
        if (readable == null) {
            return noPerm;
        }
        List<Member> members = ModelCacheContext.getOrCreate(modelId).getMembers(viewId, dimNumber);
        if (members != null) {
            members.stream().map(Member::getNumber).filter(number -> !readable.contains(number)).forEach(noPerm::add);
        }
        return noPerm;
    }

    @Override
    public boolean hasWritePerm(String dimNumber, String memberNumber, Long viewId) {
        Set<String> writable = permitted(dimNumber, viewId, DimMembPermType.WRITE);
        return writable == null || writable.contains(memberNumber);
    }

    private Set<String> permitted(String dimNumber, Long viewId, DimMembPermType permType) {
        String key = dimNumber + "#" + viewId + "#" + permType;
        if (!permitted.containsKey(key)) {
            permitted.put(key, DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, bizModelId, viewId, permType, true));
        }
        return permitted.get(key);
    }
}
