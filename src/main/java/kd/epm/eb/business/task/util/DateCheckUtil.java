package kd.epm.eb.business.task.util;

public class DateCheckUtil {
}
