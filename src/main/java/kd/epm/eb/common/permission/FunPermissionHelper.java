package kd.epm.eb.common.permission;

public class FunPermissionHelper {
}
