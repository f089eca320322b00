package kd.epm.eb.olap.service;

public class OlapCommService {

    public static Object getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
