package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.List;

/** A term of a rule's right side: the data set it reads, its key in the formula, and its members. */
public class RuleRightItemDto {

    private Long dataSetId;
    private List<FormulaMemberDto> formulaMemberList = new ArrayList<>();
    private String memberKey;

    public Long getDataSetId() {
        return dataSetId;
    }

    public List<FormulaMemberDto> getFormulaMemberList() {
        return formulaMemberList;
    }

    public String getMemberKey() {
        return memberKey;
    }
}
