package kd.epm.eb.formplugin.multiSelOne;

public class MultiSelOneFormPlugin {
}
