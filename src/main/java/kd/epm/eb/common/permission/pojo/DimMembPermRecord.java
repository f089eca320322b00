package kd.epm.eb.common.permission.pojo;

import java.util.Map;

public class DimMembPermRecord {
    private Map<Integer, DimMembPermDetailRecord[]> allDetailRecords;
    private Long uid;
    private String dimNumsStr;
    private Long modelId;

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
