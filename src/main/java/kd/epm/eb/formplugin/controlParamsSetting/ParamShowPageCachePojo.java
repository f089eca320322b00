package kd.epm.eb.formplugin.controlParamsSetting;

public class ParamShowPageCachePojo {
}
