// Stand-in for the suite's shared services: a distribution scheme (its id, and the model and business model it sends from).
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

public class McSchemeBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long modelId;
    private Long bizModelId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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
}
