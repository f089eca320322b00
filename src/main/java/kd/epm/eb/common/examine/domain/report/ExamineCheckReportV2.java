/*
 * One row of an examine check report, nesting to any depth through children of the same type. The
 * row carries the result, names and explanation, template, dimension range, the compared values
 * with their symbol and difference, annotation details and display panels. Getters only, returning
 * the stored lists without copying.
 */
package kd.epm.eb.common.examine.domain.report;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

public class ExamineCheckReportV2 {
    /**
     * A plain int rather than an ExamineCheckResultEnum, unlike ExamineCheckReport and
     * ExamineCheckReportV1.
     */
    private int result;
    private String examineExplain;
    private String examineNumber;
    private String examineName;
    /**
     * Child rows make the report a tree; a leaf may hold null or an empty list.
     */
    private List<ExamineCheckReportV2> children;
    private String templateName;
    private String dimRange;
    /**
     * The left value, symbol, right value and difference are all kept as strings, so no arithmetic
     * is done on them here.
     */
    private String leftValue;
    private String symbol;
    private String rightValue;
    private String difference;
    /**
     * Each panel entry is a fastjson JSONObject.
     */
    private List<JSONObject> showPanel;
    private String annotationRemark;
    private String annotationTime;
    private String modelId;
    private Long id;

    public int getResult() {
        return result;
    }

    public String getExamineExplain() {
        return examineExplain;
    }

    public String getExamineNumber() {
        return examineNumber;
    }

    public String getExamineName() {
        return examineName;
    }

    public List<ExamineCheckReportV2> getChildren() {
        return children;
    }

    public String getTemplateName() {
        return templateName;
    }

    public String getDimRange() {
        return dimRange;
    }

    public String getLeftValue() {
        return leftValue;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getRightValue() {
        return rightValue;
    }

    public String getDifference() {
        return difference;
    }

    public List<JSONObject> getShowPanel() {
        return showPanel;
    }

    public String getAnnotationRemark() {
        return annotationRemark;
    }

    public String getAnnotationTime() {
        return annotationTime;
    }

    public String getModelId() {
        return modelId;
    }

    public Long getId() {
        return id;
    }
}
