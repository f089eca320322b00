package kd.epm.eb.olap.service;

public class OlapReportService {

    public static Object getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
