/*
 * Holds the parameters of one rolling budget initialization as a serializable bean whose fields
 * stay null until their setters are called.
 */
package kd.epm.eb.formplugin.rollingbudget.dto;

import java.io.Serializable;
import java.util.List;

/** The request of a rolling budget initialization: the model, the schemes and how to roll. */
public class RollBudgetRequest implements Serializable {
    /**
     * A fixed serial version keeps serialized requests readable as long as the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long modelId;
    private String initType;
    /**
     * Boxed, so it can be null as well as true or false; unboxing a null in a condition throws
     * NullPointerException.
     */
    private Boolean hasData;
    /**
     * The list setters below store the caller's list as passed, so later changes to that list show
     * through this request.
     */
    private List<String> schemeNumbers;
    private List<String> srcAuditTrailNumbers;
    private List<String> tarAuditTrailNumbers;
    private Long transportLogId;
    private String loginIp;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getInitType() {
        return initType;
    }

    public void setInitType(String initType) {
        this.initType = initType;
    }

    public Boolean getHasData() {
        return hasData;
    }

    public void setHasData(Boolean hasData) {
        this.hasData = hasData;
    }

    public List<String> getSchemeNumbers() {
        return schemeNumbers;
    }

    public void setSchemeNumbers(List<String> schemeNumbers) {
        this.schemeNumbers = schemeNumbers;
    }

    public List<String> getSrcAuditTrailNumbers() {
        return srcAuditTrailNumbers;
    }

    public void setSrcAuditTrailNumbers(List<String> srcAuditTrailNumbers) {
        this.srcAuditTrailNumbers = srcAuditTrailNumbers;
    }

    public List<String> getTarAuditTrailNumbers() {
        return tarAuditTrailNumbers;
    }

    public void setTarAuditTrailNumbers(List<String> tarAuditTrailNumbers) {
        this.tarAuditTrailNumbers = tarAuditTrailNumbers;
    }

    public void setTransportLogId(Long transportLogId) {
        this.transportLogId = transportLogId;
    }

    public void setLoginIp(String loginIp) {
        this.loginIp = loginIp;
    }
}
