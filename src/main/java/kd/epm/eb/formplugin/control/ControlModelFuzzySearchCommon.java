package kd.epm.eb.formplugin.control;

public class ControlModelFuzzySearchCommon {
}
