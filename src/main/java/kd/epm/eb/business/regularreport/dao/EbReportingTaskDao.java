package kd.epm.eb.business.regularreport.dao;

public class EbReportingTaskDao {

    private static final EbReportingTaskDao INSTANCE = new EbReportingTaskDao();

    public static EbReportingTaskDao getInstance() {
        return INSTANCE;
    }
}
