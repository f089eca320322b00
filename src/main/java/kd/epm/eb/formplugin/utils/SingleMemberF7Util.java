package kd.epm.eb.formplugin.utils;

public class SingleMemberF7Util {
}
