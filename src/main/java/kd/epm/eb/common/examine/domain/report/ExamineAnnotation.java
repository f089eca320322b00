/*
 * Read-only view of an annotation on an examine result: who annotated, the remark, the time as a
 * string and the dimension range it covers.
 */
package kd.epm.eb.common.examine.domain.report;

public class ExamineAnnotation {
    private String annotatorName;
    private String annotationRemark;
    private String annotationTime;
    private String dimRange;

    public String getAnnotatorName() {
        return annotatorName;
    }

    public String getAnnotationRemark() {
        return annotationRemark;
    }

    public String getAnnotationTime() {
        return annotationTime;
    }

    public String getDimRange() {
        return dimRange;
    }
}
