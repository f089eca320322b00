package kd.epm.eb.olap.service.request;

import java.util.LinkedHashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FloatQueryRequest {

    private List<String> floatDims = new ArrayList<>();
    private Long datasetId;
    private FixedDim fixedDim;
    private Map<String,Set<String>> memberInfo = new LinkedHashMap<>();
    private Long modelId;
    private String number;

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setDatasetId(Long arg0) {
        this.datasetId = arg0;
    }

    public void setFixedDim(FixedDim arg0) {
        this.fixedDim = arg0;
    }

    public void setFloatDims(List<String> arg0) {
        this.floatDims = arg0;
    }

    public void setMemberInfo(Map<String,Set<String>> arg0) {
        this.memberInfo = arg0;
    }

    public void setModelId(Long arg0) {
        this.modelId = arg0;
    }

    public void setNumber(String arg0) {
        this.number = arg0;
    }

    public static class FixedDim {
    }
}
