package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleRightItemDto {

    private Long dataSetId;
    private Object formulaMemberList;
    private String memberKey;

    public Long getDataSetId() {
        return dataSetId;
    }

    public Object getFormulaMemberList() {
        return formulaMemberList;
    }

    public String getMemberKey() {
        return memberKey;
    }
}
