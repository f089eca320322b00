package kd.epm.eb.formplugin.adminmode.utils;

public class AdminModelUtil {
}
