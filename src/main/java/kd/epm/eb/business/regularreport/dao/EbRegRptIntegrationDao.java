package kd.epm.eb.business.regularreport.dao;

public class EbRegRptIntegrationDao {

    private static final EbRegRptIntegrationDao INSTANCE = new EbRegRptIntegrationDao();

    public static EbRegRptIntegrationDao getInstance() {
        return INSTANCE;
    }
}
