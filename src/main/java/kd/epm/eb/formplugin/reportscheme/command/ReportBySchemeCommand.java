package kd.epm.eb.formplugin.reportscheme.command;

public abstract class ReportBySchemeCommand {
}
