package kd.epm.eb.formplugin.custominterface;

public interface EpmCustomInterface {
}
