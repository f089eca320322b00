package kd.epm.eb.common.enums;

import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/** The data type of a metric member's values: its index is the member's datatype (MetricDataTypeEnum). */
public enum DataTypeEnum {
    DATETP(MetricDataTypeEnum.DATE, "datetp"),
    ENUMTP(MetricDataTypeEnum.ENUM, "enumtp");

    private final String code;
    private final String name;

    DataTypeEnum(MetricDataTypeEnum metricType, String name) {
        this.code = metricType.getIndex();
        this.name = name;
    }

    public String getOIndex() {
        return code;
    }
}
