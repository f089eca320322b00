package kd.epm.eb.common.cache.impl.perm;

public class MemberRecord {
}
