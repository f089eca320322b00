package kd.epm.eb.formplugin.task.command;

public class BgExamineReportCommand {
}
