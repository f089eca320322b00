package kd.epm.eb.business.workbench;

public class WorkbenchCacheHelper {
}
