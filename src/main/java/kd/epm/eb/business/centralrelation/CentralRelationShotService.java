package kd.epm.eb.business.centralrelation;

public class CentralRelationShotService {

    private static final CentralRelationShotService INSTANCE = new CentralRelationShotService();

    public static CentralRelationShotService getInstance() {
        return INSTANCE;
    }
}
