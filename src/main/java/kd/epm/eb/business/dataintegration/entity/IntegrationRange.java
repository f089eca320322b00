package kd.epm.eb.business.dataintegration.entity;

import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;

/**
 * How an integration scheme takes the members of one dimension: fixed, or from the run's condition.
 */
public class IntegrationRange {

    private String dimNumber;
    private DataIntegrationGetValType getValType;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public DataIntegrationGetValType getGetValType() {
        return getValType;
    }

    public void setGetValType(DataIntegrationGetValType getValType) {
        this.getValType = getValType;
    }
}
