package kd.epm.eb.formplugin.dimension.utils;

public class MemberCheckUtils {
}
