package kd.epm.eb.olap.service;

public class OlapCommService {

    public static OlapCommService getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
