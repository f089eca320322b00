/*
 * Holds one grid row's data as a plain serializable bean: a map from dimension to member and five
 * amounts, each read and set through its own accessor with no checks or conversion.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * One row of the execute records' main grid: the members of the row (dimension number to member
 * number) and its budget, occupied, executed, initial actual and in-transit amounts.
 */
public class RowDataEntity implements Serializable {
    /**
     * Fixed at 1 so that serialized rows stay readable after compatible field changes; serializing
     * a row also needs the map set into dimMemberValueMap to be serializable.
     */
    private static final long serialVersionUID = 1L;

    private Map<String, String> dimMemberValueMap;
    /**
     * Every amount starts as null until it is set, so callers that sum them must handle null
     * rather than assume zero.
     */
    private BigDecimal budget;
    private BigDecimal occupy;
    private BigDecimal execute;
    private BigDecimal initActual;
    private BigDecimal budOccupy;

    public Map<String, String> getDimMemberValueMap() {
        return dimMemberValueMap;
    }

    /**
     * Keeps the caller's map itself, not a copy, so later changes to that map show in this row.
     */
    public void setDimMemberValueMap(Map<String, String> dimMemberValueMap) {
        this.dimMemberValueMap = dimMemberValueMap;
    }

    public BigDecimal getBudget() {
        return budget;
    }

    public void setBudget(BigDecimal budget) {
        this.budget = budget;
    }

    public BigDecimal getOccupy() {
        return occupy;
    }

    public void setOccupy(BigDecimal occupy) {
        this.occupy = occupy;
    }

    public BigDecimal getExecute() {
        return execute;
    }

    public void setExecute(BigDecimal execute) {
        this.execute = execute;
    }

    public BigDecimal getInitActual() {
        return initActual;
    }

    public void setInitActual(BigDecimal initActual) {
        this.initActual = initActual;
    }

    public BigDecimal getBudOccupy() {
        return budOccupy;
    }

    public void setBudOccupy(BigDecimal budOccupy) {
        this.budOccupy = budOccupy;
    }
}
