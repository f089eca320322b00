package kd.epm.eb.business.erp.receive;

public class ErpMappingRelationService {

    private static final ErpMappingRelationService INSTANCE = new ErpMappingRelationService();

    public static ErpMappingRelationService getInstance() {
        return INSTANCE;
    }
}
