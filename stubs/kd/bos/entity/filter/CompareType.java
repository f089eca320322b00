// Stand-in for the host platform: a comparison a filter field offers (id, operator, value, analysing class).
package kd.bos.entity.filter;

import java.io.Serializable;

public class CompareType implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String operate;
    private String value;
    private String className;

    public CompareType() {
    }

    public CompareType(String id, String operate, String value, String className) {
        this.id = id;
        this.operate = operate;
        this.value = value;
        this.className = className;
    }

    public String getId() {
        return id;
    }

    public String getOperate() {
        return operate;
    }

    public String getValue() {
        return value;
    }

    public String getClassName() {
        return className;
    }
}
