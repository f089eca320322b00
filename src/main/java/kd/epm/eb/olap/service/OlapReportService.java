package kd.epm.eb.olap.service;

public class OlapReportService {

    private static final OlapReportService INSTANCE = new OlapReportService();

    public static OlapReportService getInstance() {
        return INSTANCE;
    }
}
