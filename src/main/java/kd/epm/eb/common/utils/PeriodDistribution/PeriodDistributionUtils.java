package kd.epm.eb.common.utils.PeriodDistribution;

public class PeriodDistributionUtils {
}
