/*
 * Carries the workbench context for a report command: the model, business model, organization and
 * its view, period, version, data type and the selected report entries. It also carries a string
 * map of arguments that vary by command and an object map in which the command leaves values for
 * its caller. The constructor starts the list and both maps empty, so callers can add entries
 * without null checks. The setters replace these containers as a whole. The class is Serializable,
 * so every field type it holds must also be serializable for an instance to be written out.
 */
package kd.epm.eb.formplugin.workbench.command.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;

public class CommandParam implements Serializable {

    /**
     * Fixed value, so serialized instances keep the same class identity when the class is
     * recompiled without changes to its fields.
     */
    private static final long serialVersionUID = 2743922536266868727L;

    /**
     * 是否是报表页面 workbenchreport
     */
    private Boolean isReportPage;

    /**
     * 模型ID
     */
    private Long modelId;

    /**
     * 业务模型ID
     */
    private Long bizModelId;

    /**
     * 所选组织ID
     */
    private Long orgId;

    /**
     * 组织视图id
     */
    private Long orgViewId;

    /**
     * 所选日期ID
     */
    private Long periodId;

    /**
     * 所选版本ID
     */
    private Long versionId;

    /**
     * 所选数据类型ID
     */
    private Long datatypeId;

    /**
     * 所选仪表盘入口 所属的仪表盘入口信息
     */
    private List<ReportEntryDto> reportEntryDtoList;

    /**
     * 根据命令不同，所需参数也不一样，通过该参数进行传递
     */
    private Map<String, String> customParam;

    /**
     * 返回值
     */
    private Map<String, Object> returnDta;

    public CommandParam() {
        reportEntryDtoList = new ArrayList<>(16);
        customParam = new HashMap<>(16);
        returnDta = new HashMap<>(16);
    }

    public Boolean getIsReportPage() {
        return isReportPage;
    }

    public void setIsReportPage(Boolean isReportPage) {
        this.isReportPage = isReportPage;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(Long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public void setDatatypeId(Long datatypeId) {
        this.datatypeId = datatypeId;
    }

    public List<ReportEntryDto> getRptEntryDtoList() {
        return reportEntryDtoList;
    }

    /**
     * Replaces the list held since construction; the getter returns exactly what was passed here,
     * including null.
     */
    public void setRptEntryDtoList(List<ReportEntryDto> reportEntryDtoList) {
        this.reportEntryDtoList = reportEntryDtoList;
    }

    public Map<String, String> getCustomParam() {
        return customParam;
    }

    /**
     * The two-argument getCustomParam reads this map directly, so it must not be null when that
     * lookup runs.
     */
    public void setCustomParam(Map<String, String> customParam) {
        this.customParam = customParam;
    }

    /**
     * The custom map wins; the view's page cache is consulted only when the map has no value for
     * the key. Example: with customParam {"a":"1"}, key "a" returns "1" without touching the
     * cache, and key "b" returns whatever the page cache holds for "b", or null if neither has it.
     */
    public String getCustomParam(String key, IFormView formView) {
        String param = customParam.get(key);
        if (param == null) {
            param = formView.getPageCache().get(key);
        }
        return param;
    }

    public Map<String, Object> getReturnDta() {
        return returnDta;
    }

    public void setReturnDta(Map<String, Object> returnDta) {
        this.returnDta = returnDta;
    }

    /**
     * Writes into whichever map is currently set, so a map given to setReturnDta must accept puts;
     * a repeated key replaces the earlier value.
     */
    public void addReturnDta(String key, Object data) {
        this.returnDta.put(key, data);
    }
}
