package kd.epm.eb.formplugin.task.command;

public interface IBgTaskExecutePlugin {
}
