package kd.epm.eb.task.notice;

public class ScheduleHelper {
}
