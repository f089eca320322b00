package kd.epm.eb.common.elasticsearch;

public class OlapDataAuditService {

}
