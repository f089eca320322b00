package kd.epm.eb.common.dao.memberQuote;

import java.util.List;
import java.util.Map;

public class MemberQuoteDao {
    private Long dimensionId;
    private Long datasetId;
    private Long resourceId;
    private List<Long> memberIds;
    private Map<Long, Long> memberViewMap;

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public List<Long> getMemberIds() {
        return memberIds;
    }

    public Map<Long, Long> getMemberViewMap() {
        return memberViewMap;
    }
}
