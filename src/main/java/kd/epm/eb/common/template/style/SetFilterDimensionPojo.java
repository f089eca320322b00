package kd.epm.eb.common.template.style;

public class SetFilterDimensionPojo {
}
