package kd.epm.eb.common.rule.edit;

public class InvokePojo {
    private String uuidString;
    private String keyString;
    private String frontMethodNameString;
    private Object endToFrontObject;
    private String callbackEndMethodNameString;

    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }

    public void setFrontMethodNameString(String frontMethodNameString) {
        this.frontMethodNameString = frontMethodNameString;
    }

    public void setEndToFrontObject(Object endToFrontObject) {
        this.endToFrontObject = endToFrontObject;
    }

    public void setCallbackEndMethodNameString(String callbackEndMethodNameString) {
        this.callbackEndMethodNameString = callbackEndMethodNameString;
    }

    public void setUuidString(String uuidString) {
        this.uuidString = uuidString;
    }
}
