package kd.epm.eb.common.pojo.examine;

public class ExamineFormulaExtend {
    private Long linkTemplateId;

    public Long getLinkTemplateId() {
        return linkTemplateId;
    }
}
