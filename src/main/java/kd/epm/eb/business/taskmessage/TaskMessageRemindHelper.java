package kd.epm.eb.business.taskmessage;

public class TaskMessageRemindHelper {
}
