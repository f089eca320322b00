package kd.epm.eb.common.utils.task;

public class TaskDecomposeService {
}
