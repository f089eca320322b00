package kd.epm.eb.formplugin.task;

public class BgTaskMonitorNewNodeModel {
}
