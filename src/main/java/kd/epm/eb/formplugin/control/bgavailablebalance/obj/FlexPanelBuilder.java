package kd.epm.eb.formplugin.control.bgavailablebalance.obj;

public class FlexPanelBuilder {
}
