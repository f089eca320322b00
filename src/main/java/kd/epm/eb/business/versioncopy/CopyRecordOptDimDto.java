/*
 * Holds what one page of a version copy covered: the dimension paged on, that page's members and
 * the data set's name. saveExecuteLogDetail stores it as JSON in the detail's "account" field.
 */
package kd.epm.eb.business.versioncopy;

import java.util.List;

public class CopyRecordOptDimDto {
    private String exeDim;
    private List<String> memberList;
    private String datasetName;

    public String getExeDim() {
        return exeDim;
    }

    public void setExeDim(String exeDim) {
        this.exeDim = exeDim;
    }

    public List<String> getMemberList() {
        return memberList;
    }

    public void setMemberList(List<String> memberList) {
        this.memberList = memberList;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }
}
