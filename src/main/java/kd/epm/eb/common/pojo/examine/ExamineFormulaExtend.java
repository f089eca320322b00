/*
 * Holds one string, linkTemplateId, exposed through a getter.
 */
package kd.epm.eb.common.pojo.examine;

public class ExamineFormulaExtend {
    private String linkTemplateId;

    public String getLinkTemplateId() {
        return linkTemplateId;
    }
}
