// Stand-in for the suite's shared services: the notice of a distribution batch sent to a receiving model.
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

public class McSchemeNoticeBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long schemeId;
    private Long batchId;
    private Long srcModelId;
    private Long tarModelId;
    private Long tarBizModelId;
    private String tenantinfo;
    private String status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public Long getBatchId() {
        return batchId;
    }

    public void setBatchId(Long batchId) {
        this.batchId = batchId;
    }

    public Long getSrcModelId() {
        return srcModelId;
    }

    public void setSrcModelId(Long srcModelId) {
        this.srcModelId = srcModelId;
    }

    public Long getTarModelId() {
        return tarModelId;
    }

    public void setTarModelId(Long tarModelId) {
        this.tarModelId = tarModelId;
    }

    public Long getTarBizModelId() {
        return tarBizModelId;
    }

    public void setTarBizModelId(Long tarBizModelId) {
        this.tarBizModelId = tarBizModelId;
    }

    /** The sending tenant. */
    public String getTenantinfo() {
        return tenantinfo;
    }

    public void setTenantinfo(String tenantinfo) {
        this.tenantinfo = tenantinfo;
    }

    /** A code of McSchemeNoticeStatusEnum. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
