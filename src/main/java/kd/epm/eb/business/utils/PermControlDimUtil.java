package kd.epm.eb.business.utils;

public class PermControlDimUtil {
}
