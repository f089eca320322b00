package kd.epm.eb.model.permission;

public class MemberPermHelper {
}
