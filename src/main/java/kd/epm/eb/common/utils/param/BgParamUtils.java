package kd.epm.eb.common.utils.param;

public class BgParamUtils {
}
