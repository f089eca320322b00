package kd.epm.eb.common.dimension.dimensionrelation.pojo;

public class ErrorMark {
}
