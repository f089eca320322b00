package kd.epm.eb.olap.service;

public class OlapCommService {

    private static final OlapCommService INSTANCE = new OlapCommService();

    public static OlapCommService getInstance() {
        return INSTANCE;
    }
}
