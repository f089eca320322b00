package kd.epm.eb.common.utils.MemberF7;

public class ParameterF7Builder {
}
