package kd.epm.eb.common.pageinteraction;

import java.util.List;

public class CommandParam {
    private List<Object> param;
    private String receiver;
    private String operation;

    public List<Object> getParam() {
        return param;
    }

    public void setParam(List<Object> param) {
        this.param = param;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getOperation() {
        return operation;
    }
}
