package kd.epm.eb.common.dimension.dimensionrelation;

public class DimensionRelationUtils {

}
