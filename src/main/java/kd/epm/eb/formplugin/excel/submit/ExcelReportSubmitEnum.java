package kd.epm.eb.formplugin.excel.submit;

/**
 * What the Excel add-in submits its reports by, as the task page's tree node that it stands for
 * (the node id's last part is the node's type).
 */
public enum ExcelReportSubmitEnum {
    /** By organisation: the organisation's node of a task package (type 2). */
    TASKORG("2");

    private final String nodeType;

    ExcelReportSubmitEnum(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodeType() {
        return nodeType;
    }
}
