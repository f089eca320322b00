/*
 * Holds one integration scheme's id, number, name, scheme type and its list of dimension ranges.
 * DataIntegrationQueryService fills it from a loaded eb_integration row. It creates the
 * BcmDataIntegration subtype instead when the row's scheme type equals the BCM value.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * An integration scheme (eb_integration) with its dimension ranges.
 */
public class DataIntegration {

    private Long id;
    private String number;
    private String name;
    private String schemeType;
    /**
     * Starts as an empty list so the loader can add ranges straight to the getter's result. The
     * setter replaces the list, and a null passed there makes the getter return null.
     */
    private List<IntegrationRange> integrationRanges = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSchemeType() {
        return schemeType;
    }

    public void setSchemeType(String schemeType) {
        this.schemeType = schemeType;
    }

    public List<IntegrationRange> getIntegrationRanges() {
        return integrationRanges;
    }

    public void setIntegrationRanges(List<IntegrationRange> integrationRanges) {
        this.integrationRanges = integrationRanges;
    }
}
