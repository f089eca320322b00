package kd.epm.eb.business.analyzeReport.service;

public class AnalyseReportUtil {

    private static final AnalyseReportUtil INSTANCE = new AnalyseReportUtil();

    public static AnalyseReportUtil getInstance() {
        return INSTANCE;
    }
}
