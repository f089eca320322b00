package kd.epm.eb.common.utils;

public class CloseCallBackUtil {
}
