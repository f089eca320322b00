/*
 * Groups a list of JqReportData and a map of attachment lists under one org code and entity
 * number. Each field is set on its own and read back unchanged, and nothing checks that the parts
 * agree with each other.
 */
package kd.epm.eb.formplugin.regularreport.helper.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * What the reporting client downloads for one org: its report data and attachments.
 */
public class JqDownloadParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orgCode;
    private String entityNumber;
    /**
     * The list is kept and returned by reference, so adding to the returned list changes this
     * object.
     */
    private List<JqReportData> reportDatas;
    /**
     * Keys are not checked against reportDatas or orgCode, and a key may map to null or an empty
     * list.
     */
    private Map<String, List<JqAttachment>> attachments;

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<JqReportData> getReportDatas() {
        return reportDatas;
    }

    public void setReportDatas(List<JqReportData> reportDatas) {
        this.reportDatas = reportDatas;
    }

    public Map<String, List<JqAttachment>> getAttachments() {
        return attachments;
    }

    public void setAttachments(Map<String, List<JqAttachment>> attachments) {
        this.attachments = attachments;
    }
}
