package kd.epm.eb.business.examinev2.service;

public class ExamineCheckReportServiceImpl {

    private static final ExamineCheckReportServiceImpl INSTANCE = new ExamineCheckReportServiceImpl();

    public static ExamineCheckReportServiceImpl getInstance() {
        return INSTANCE;
    }
}
