package kd.epm.eb.common.dao.memberQuote;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/**
 * A quote of members (or variables, views...) by a resource (a scheme, a rule...): the model, the
 * business model, the dimension, the quoted ids, what they are, and the quoting resource.
 */
public class MemberQuoteDao {
    private Long modelId;
    private MemberTypeEnum memberType = MemberTypeEnum.MEMBER;
    private MemberQuoteResourceEnum resourceType;
    private Long dimensionId;
    private Long datasetId;
    private Long resourceId;
    private Set<Long> memberIds;
    /** member id to the view it was quoted in */
    private final Map<Long, Long> memberViewMap = new LinkedHashMap<>();

    public MemberQuoteDao() {
    }

    /** members: one id, or a collection of ids. */
    public MemberQuoteDao(Long modelId, Long bizModelId, Long dimensionId, Object members,
            MemberQuoteResourceEnum resourceType, Long resourceId) {
        this(modelId, bizModelId, dimensionId, members, MemberTypeEnum.MEMBER, resourceType, resourceId);
    }

    public MemberQuoteDao(Long modelId, Long bizModelId, Long dimensionId, Object members, MemberTypeEnum memberType,
            MemberQuoteResourceEnum resourceType, Long resourceId) {
        this.modelId = modelId;
        this.datasetId = bizModelId;
        this.dimensionId = dimensionId;
        this.memberIds = new LinkedHashSet<>();
        if (members instanceof Collection) {
            for (Object id : (Collection<?>) members) {
                this.memberIds.add(((Number) id).longValue());
            }
        } else if (members != null) {
            this.memberIds.add(((Number) members).longValue());
        }
        this.memberType = memberType;
        this.resourceType = resourceType;
        this.resourceId = resourceId;
    }

    public Long getModelId() {
        return modelId;
    }

    public MemberQuoteResourceEnum getResourceType() {
        return resourceType;
    }

    public MemberTypeEnum getMemberType() {
        return memberType;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public Map<Long, Long> getMemberViewMap() {
        return memberViewMap;
    }
}
