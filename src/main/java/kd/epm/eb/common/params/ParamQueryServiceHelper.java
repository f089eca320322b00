package kd.epm.eb.common.params;

public class ParamQueryServiceHelper {
}
