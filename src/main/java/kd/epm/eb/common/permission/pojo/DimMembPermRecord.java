package kd.epm.eb.common.permission.pojo;

import java.util.Map;

/**
 * A user's permissions on a combination of dimensions (dimNumsStr: "!" before each short number): its
 * rows by seq, each row the grant of each dimension of the combination, in the model's order.
 */
public class DimMembPermRecord {
    private Map<Integer, DimMembPermDetailRecord[]> allDetailRecords;
    private Long uid;
    private String dimNumsStr;
    private Long modelId;

    public DimMembPermRecord(Long modelId, Long uid, String dimNumsStr, Map<Integer, DimMembPermDetailRecord[]> allDetailRecords) {
        this.modelId = modelId;
        this.uid = uid;
        this.dimNumsStr = dimNumsStr;
        this.allDetailRecords = allDetailRecords;
    }

    public Map<Integer, DimMembPermDetailRecord[]> getAllDetailRecords() {
        return allDetailRecords;
    }

    public Long getUid() {
        return uid;
    }

    public String getDimNumsStr() {
        return dimNumsStr;
    }

    public Long getModelId() {
        return modelId;
    }
}
