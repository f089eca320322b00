package kd.epm.eb.common.perioddistribution.domain.utils;

public class PeriodDisScaleAndUnitUtils {

}
