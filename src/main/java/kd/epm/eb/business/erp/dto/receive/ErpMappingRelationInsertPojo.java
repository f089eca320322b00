package kd.epm.eb.business.erp.dto.receive;

public class ErpMappingRelationInsertPojo {
}
