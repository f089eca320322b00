/*
 * OlapReportService.getFloatMember queries facts by modelId, datasetId and memberInfo, takes the
 * members of floatDims from each fact as one floating row, and names the resulting FloatRows by
 * number. All fields are filled only through setters.
 */
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FloatQueryRequest {

    /**
     * Their order is the order of members in each row; a fact lacking any listed dimension gives
     * no row, and an empty list makes every fact give the same empty combination, kept once.
     */
    private List<String> floatDims = new ArrayList<>();
    private Long datasetId;
    private FixedDim fixedDim;
    private Map<String,Set<String>> memberInfo = new LinkedHashMap<>();
    private Long modelId;
    private String number;

    public Long getModelId() {
        return modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public String getNumber() {
        return number;
    }

    /** The members of each dimension the floating rows are looked for in. */
    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public void setFixedDim(FixedDim fixedDim) {
        this.fixedDim = fixedDim;
    }

    public void setFloatDims(List<String> floatDims) {
        this.floatDims = floatDims;
    }

    public void setMemberInfo(Map<String,Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** The fixed dimensions of the rows (the columns) and their member combinations, one list per column. */
    public static class FixedDim {
        private List<String> dimNumbers = new ArrayList<>();
        private List<List<String>> memberNumbers = new ArrayList<>();

        public void setDimNumbers(List<String> dimNumbers) {
            this.dimNumbers = dimNumbers;
        }

        public void setMemberNumbers(List<List<String>> memberNumbers) {
            this.memberNumbers = memberNumbers;
        }
    }
}
