/*
 * Holds the panel's state for one report process. PeriodDisUtils stores it in the page cache as
 * fastjson text and parses it back into a fresh object each time. A change to a loaded instance
 * therefore lasts only after cachePeriodDisPageContext writes it again.
 */
package kd.epm.eb.common.perioddistribution.domain.v2;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class PeriodDisPageContext implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Forms the cache key, so two contexts with the same process id overwrite each other.
     */
    private Long processIdLong;
    private Long modelIdLong;
    /**
     * An Integer, so it may be null; getCurrentUnitInt then uses 0.
     */
    private Integer unitInteger;
    private List<PeriodDisNotLeafPojo> periodDisNotLeafPojoList;
    private Map<String,MetricScaleUnitPojo> metricScaleUnitPojoMap;
    private String messageString;
    /**
     * Matched against each entry's idLong by getRowIndexInt; null or no match selects row 0.
     */
    private Long selectedIdLong;
    private Map<String,String> pointAndColorMap;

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

    public Integer getUnitInteger() {
        return unitInteger;
    }

    public void setUnitInteger(Integer unitInteger) {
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

    public Long getSelectedIdLong() {
        return selectedIdLong;
    }

    public void setSelectedIdLong(Long selectedIdLong) {
        this.selectedIdLong = selectedIdLong;
    }

    public Map<String,String> getPointAndColorMap() {
        return pointAndColorMap;
    }

    public void setPointAndColorMap(Map<String,String> pointAndColorMap) {
        this.pointAndColorMap = pointAndColorMap;
    }
}
