package kd.epm.eb.common.cache.propertycache;

public class MemberPropCacheService {
}
