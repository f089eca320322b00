/*
 * Carries one report cell's writing rule together with display details of its metric, as a plain
 * bean. Each field is set on its own, and nothing here ties the metric to the rule or the
 * template.
 */
package kd.epm.eb.formplugin.excel.excelEntity;

/** The business rule that writes a cell of a report in the Excel add-in, with the cell's metric style and data unit. */
public class ExcelReportShowBizRuleBo {

    /**
     * Identifies the rule three ways (id, number, name), which this bean does not keep consistent
     * with each other.
     */
    private long ruleId;
    private String ruleNumber;
    private String ruleName;
    /**
     * Reads as 0 until set.
     */
    private long templateId;
    private String metricNumber;
    /**
     * Stores unit, format and dataUnit as free text exactly as given; none of them is parsed or
     * checked here.
     */
    private String unit;
    private String format;
    private String dataUnit;

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getMetricNumber() {
        return metricNumber;
    }

    public void setMetricNumber(String metricNumber) {
        this.metricNumber = metricNumber;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }
}
