package kd.epm.eb.common.utils.controlParamsSetting;

public class ControlParamsSettingUtil {
}
