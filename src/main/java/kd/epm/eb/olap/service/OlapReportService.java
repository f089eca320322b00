package kd.epm.eb.olap.service;

public class OlapReportService {

    public static OlapReportService getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
