package kd.epm.eb.formplugin.task.command;

public abstract class BgTaskExecuteCommand {
}
