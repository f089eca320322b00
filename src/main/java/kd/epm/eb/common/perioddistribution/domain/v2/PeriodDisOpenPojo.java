/*
 * Bundles what opening the distribution panel needs. That is the process and model ids, the report
 * unit, the cell entries, each metric's scale and unit settings, a message, the page context and
 * two switches, all as plain properties with no logic.
 */
package kd.epm.eb.common.perioddistribution.domain.v2;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PeriodDisOpenPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long processIdLong;
    private Long modelIdLong;
    /**
     * Unlike the context's Integer, this is a primitive int, so an unset unit reads 0. That
     * matches what getCurrentUnitInt uses when the report unit is null.
     */
    private int unitInteger;
    private List<PeriodDisNotLeafPojo> periodDisNotLeafPojoList;
    /**
     * Keyed by metric member number, because the scale and unit helpers look an entry up by the
     * cell's metric member number.
     */
    private Map<String,MetricScaleUnitPojo> metricScaleUnitPojoMap;
    private String messageString;
    private PeriodDisPageContext periodDisPageContext;
    /**
     * Both switches are primitive booleans, so they read false when never set.
     */
    private boolean switchprocessBoolean;
    private boolean floatBoolean;

    public Long getProcessIdLong() {
        return processIdLong;
    }

    public void setProcessIdLong(Long processIdLong) {
        this.processIdLong = processIdLong;
    }

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public void setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
    }

    public int getUnitInteger() {
        return unitInteger;
    }

    public void setUnitInteger(int unitInteger) {
        this.unitInteger = unitInteger;
    }

    public List<PeriodDisNotLeafPojo> getPeriodDisNotLeafPojoList() {
        return periodDisNotLeafPojoList;
    }

    public void setPeriodDisNotLeafPojoList(List<PeriodDisNotLeafPojo> periodDisNotLeafPojoList) {
        this.periodDisNotLeafPojoList = periodDisNotLeafPojoList;
    }

    public Map<String,MetricScaleUnitPojo> getMetricScaleUnitPojoMap() {
        return metricScaleUnitPojoMap;
    }

    public void setMetricScaleUnitPojoMap(Map<String,MetricScaleUnitPojo> metricScaleUnitPojoMap) {
        this.metricScaleUnitPojoMap = metricScaleUnitPojoMap;
    }

    public String getMessageString() {
        return messageString;
    }

    public void setMessageString(String messageString) {
        this.messageString = messageString;
    }

    public PeriodDisPageContext getPeriodDisPageContext() {
        return periodDisPageContext;
    }

    public void setPeriodDisPageContext(PeriodDisPageContext periodDisPageContext) {
        this.periodDisPageContext = periodDisPageContext;
    }

    public boolean getSwitchprocessBoolean() {
        return switchprocessBoolean;
    }

    public void setSwitchprocessBoolean(boolean switchprocessBoolean) {
        this.switchprocessBoolean = switchprocessBoolean;
    }

    public boolean getFloatBoolean() {
        return floatBoolean;
    }

    public void setFloatBoolean(boolean floatBoolean) {
        this.floatBoolean = floatBoolean;
    }
}
