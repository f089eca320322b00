package kd.epm.eb.common.utils.period;

public class BgPeriodHelper {
}
