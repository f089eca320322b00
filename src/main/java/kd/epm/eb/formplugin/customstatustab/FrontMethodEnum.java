package kd.epm.eb.formplugin.customstatustab;

/**
 * Methods of the status tab control that the form can call on the client.
 */
public enum FrontMethodEnum {
    FOCUS_STATUS_TAB("focusStatusTab");

    private final String methodName;

    FrontMethodEnum(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
