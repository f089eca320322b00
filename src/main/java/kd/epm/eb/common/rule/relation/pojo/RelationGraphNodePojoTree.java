package kd.epm.eb.common.rule.relation.pojo;

public class RelationGraphNodePojoTree {
    private String currentString;
    private Integer orderInteger;
    private Integer deepInteger;

    public Integer getDeepInteger() {
        return deepInteger;
    }

    public Integer getOrderInteger() {
        return orderInteger;
    }

    public String getCurrentString() {
        return currentString;
    }
}
