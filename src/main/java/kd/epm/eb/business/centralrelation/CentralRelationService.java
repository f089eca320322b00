package kd.epm.eb.business.centralrelation;

public class CentralRelationService {

    private static final CentralRelationService INSTANCE = new CentralRelationService();

    public static CentralRelationService getInstance() {
        return INSTANCE;
    }
}
