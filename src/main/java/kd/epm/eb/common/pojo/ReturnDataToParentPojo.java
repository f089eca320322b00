package kd.epm.eb.common.pojo;

public class ReturnDataToParentPojo {
    private String typeString;
    private String paramString;

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getParamString() {
        return paramString;
    }

    public void setParamString(String paramString) {
        this.paramString = paramString;
    }
}
