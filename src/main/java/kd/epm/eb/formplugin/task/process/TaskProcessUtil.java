package kd.epm.eb.formplugin.task.process;

public class TaskProcessUtil {
}
