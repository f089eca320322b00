package kd.epm.eb.common.perioddistribution.domain.utils;

import java.util.Map;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.perioddistribution.domain.v2.MetricScaleUnitPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisNotLeafPojo;
import kd.epm.eb.common.perioddistribution.domain.v2.PeriodDisPageContext;

/**
 * The unit and the decimal places of a distributed figure: those of its metric (the
 * MetricScaleUnitPojo of the metric member of its cell), else those of the report.
 */
public class PeriodDisScaleAndUnitUtils {

    /** Decimal places of a figure whose metric sets none. */
    public static final int DEFAULT_SCALE = 2;

    /**
     * The unit (power of ten) the figure is shown in: the metric's own unit when the metric does
     * not follow the report's unit, else the report's unit.
     */
    public static int getCurrentUnitInt(Map<String, MetricScaleUnitPojo> metricScaleUnitPojoMap, Integer reportUnit,
            PeriodDisNotLeafPojo periodDisNotLeafPojo) {
        MetricScaleUnitPojo metric = getMetric(metricScaleUnitPojoMap, periodDisNotLeafPojo);
        if (metric != null && Boolean.FALSE.equals(metric.getUseRptUnitBoolean()) && metric.getUnitInteger() != null) {
            return metric.getUnitInteger();
        }
        return reportUnit == null ? 0 : reportUnit;
    }

    /** As getCurrentUnitInt, with the report's unit as an int. */
    public static int getCurrentUnitInt(Map<String, MetricScaleUnitPojo> metricScaleUnitPojoMap, int reportUnit,
            PeriodDisNotLeafPojo periodDisNotLeafPojo) {
        return getCurrentUnitInt(metricScaleUnitPojoMap, Integer.valueOf(reportUnit), periodDisNotLeafPojo);
    }

    /** The decimal places of the figure: its metric's, else DEFAULT_SCALE. */
    public static int getScaleInteger(PeriodDisPageContext periodDisPageContext, PeriodDisNotLeafPojo periodDisNotLeafPojo) {
        MetricScaleUnitPojo metric = getMetric(periodDisPageContext.getMetricScaleUnitPojoMap(), periodDisNotLeafPojo);
        return metric == null || metric.getScaleInteger() == null ? DEFAULT_SCALE : metric.getScaleInteger();
    }

    private static MetricScaleUnitPojo getMetric(Map<String, MetricScaleUnitPojo> metricScaleUnitPojoMap,
            PeriodDisNotLeafPojo periodDisNotLeafPojo) {
        Map<String, String> members = periodDisNotLeafPojo.getDimensionMemberNumberStringMap();
        if (metricScaleUnitPojoMap == null || members == null) {
            return null;
        }
        String metricNumber = members.get(SysDimensionEnum.Metric.getNumber());
        return metricNumber == null ? null : metricScaleUnitPojoMap.get(metricNumber);
    }

    /** The unit of a report's data unit setting (its power of ten: "0" yuan, "4" ten thousand ...); 0 when blank or not a number. */
    public static int getUnitInt(String dataUnit) {
        if (dataUnit == null || dataUnit.trim().isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(dataUnit.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
