package kd.epm.eb.common.elasticsearch;

public class OlapDataAuditService {

    private static final OlapDataAuditService INSTANCE = new OlapDataAuditService();

    private OlapDataAuditService() {
    }

    public static OlapDataAuditService getInstance() {
        return INSTANCE;
    }


}
