package kd.epm.eb.formplugin.utils;

public class TreeUtils {
}
