// Stand-in for the suite's shared services: one row of a distribution scheme's detail, as a scheme page saves it.
package kd.epm.epbs.business.erp.bean;

import java.io.Serializable;

public class McDisSchemeDetailSaveBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Long bizId;
    private final String entityNumber;
    private final String type;
    private String config;

    /** The chosen record (id and entity) and how it is chosen (type). */
    public McDisSchemeDetailSaveBean(Long bizId, String entityNumber, String type) {
        this.bizId = bizId;
        this.entityNumber = entityNumber;
        this.type = type;
    }

    public Long getBizId() {
        return bizId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getType() {
        return type;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
