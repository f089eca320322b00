package kd.epm.eb.common.workbench;

public class DateSortUtils {

}
