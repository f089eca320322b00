package kd.epm.eb.common.member.f7;

public class MemberF7Utils {
}
