package kd.epm.eb.common.pageinteraction;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

public class CommandParam {
    private List<Object> param;
    private String receiver;
    private String operation;

    private String sender;

    public CommandParam(String sender, String receiver, String operation, Object... params) {
        this.sender = sender;
        this.receiver = receiver;
        this.operation = operation;
        this.param = params == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(params));
    }

    public String getSender() {
        return sender;
    }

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
