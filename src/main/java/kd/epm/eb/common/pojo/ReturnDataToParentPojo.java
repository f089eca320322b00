/*
 * A type string and a parameter string handed back as one object, built with chained setters.
 */
package kd.epm.eb.common.pojo;

public class ReturnDataToParentPojo {
    private String typeString;
    /**
     * Null until setParamString is called.
     */
    private String paramString;

    public String getTypeString() {
        return typeString;
    }

    public ReturnDataToParentPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }

    public String getParamString() {
        return paramString;
    }

    public ReturnDataToParentPojo setParamString(String paramString) {
        this.paramString = paramString;
        return this;
    }
}
