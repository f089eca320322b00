package kd.epm.eb.business.approveBill;

public class RejectOnReportService {

    private static final RejectOnReportService INSTANCE = new RejectOnReportService();

    public static RejectOnReportService getInstance() {
        return INSTANCE;
    }
}
