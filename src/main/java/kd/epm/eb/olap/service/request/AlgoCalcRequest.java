package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.List;

public class AlgoCalcRequest {

    private List<String> rowMemberRelDims = new ArrayList<>();
    private List<String[]> rowMemberRelList = new ArrayList<>();
    private boolean ruleExecCommand;

    public void setRowMemberRelDims(List<String> arg0) {
        this.rowMemberRelDims = arg0;
    }

    public void setRowMemberRelList(List<String[]> arg0) {
        this.rowMemberRelList = arg0;
    }

    public void setRuleExecCommand(boolean arg0) {
        this.ruleExecCommand = arg0;
    }
}
