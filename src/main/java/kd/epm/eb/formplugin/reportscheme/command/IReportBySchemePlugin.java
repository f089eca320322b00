package kd.epm.eb.formplugin.reportscheme.command;

public interface IReportBySchemePlugin {
}
