package kd.epm.eb.common.permission;

public class EBPermissionUtils {
}
