package kd.epm.eb.spread.template;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/** Members of templates chosen by a property value of their dimension. */
public class TemplatePropHelper {

    private static final TemplatePropHelper INSTANCE = new TemplatePropHelper();

    public static TemplatePropHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The members of the dimension's view that hold the property value (by its id, else by its long
     * number "property!value"), of those the data set may use (members of another data set left out).
     */
    public List<Member> getByPropValueIdOrNumberPropMemberList(MemberPropCache propCache, IModelCacheHelper modelCache, String dimNumber,
            long viewId, Long propValueId, String propValueNumber, Long datasetId) {
        CustomPropertyValue value = propValueId == null ? null : propCache.getPropertyValue(dimNumber, propValueId);
        if (value == null) {
            value = propCache.getPropertyValue(dimNumber, propValueNumber);
        }
        List<Member> members = new ArrayList<>(MemberPropCache.getMembersByPropValues(modelCache, propCache, viewId, value));
        if (datasetId != null) {
            members.removeIf(member -> member.getDatasetId() != null && member.getDatasetId() != 0L && !member.getDatasetId().equals(datasetId));
        }
        return members;
    }
}
