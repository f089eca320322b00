package kd.epm.eb.formplugin.analyze.command;

public class RefreshCellDataCommand {
}
