/*
 * Bundles a key, a uuid, two method names and one payload object, each set through a setter that
 * returns this so an instance is built in one chain.
 */
package kd.epm.eb.common.rule.edit;

public class InvokePojo {
    private String uuidString;
    private String keyString;
    private String frontMethodNameString;
    /**
     * Typed Object, so any value can be carried, and a consumer has to know or check its actual
     * type.
     */
    private Object endToFrontObject;
    private String callbackEndMethodNameString;

    public InvokePojo setKeyString(String keyString) {
        this.keyString = keyString;
        return this;
    }

    public InvokePojo setFrontMethodNameString(String frontMethodNameString) {
        this.frontMethodNameString = frontMethodNameString;
        return this;
    }

    public InvokePojo setEndToFrontObject(Object endToFrontObject) {
        this.endToFrontObject = endToFrontObject;
        return this;
    }

    public InvokePojo setCallbackEndMethodNameString(String callbackEndMethodNameString) {
        this.callbackEndMethodNameString = callbackEndMethodNameString;
        return this;
    }

    public InvokePojo setUuidString(String uuidString) {
        this.uuidString = uuidString;
        return this;
    }
}
