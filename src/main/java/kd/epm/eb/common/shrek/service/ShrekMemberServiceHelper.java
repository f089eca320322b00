package kd.epm.eb.common.shrek.service;

public class ShrekMemberServiceHelper {
}
