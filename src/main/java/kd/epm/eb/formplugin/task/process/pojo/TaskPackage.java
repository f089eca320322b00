package kd.epm.eb.formplugin.task.process.pojo;

public class TaskPackage {
}
