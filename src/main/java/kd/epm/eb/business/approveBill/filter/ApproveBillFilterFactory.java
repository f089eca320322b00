package kd.epm.eb.business.approveBill.filter;

/**
 * Makes the filter of the approve bill list for a query type and a tab ("pending", "processed").
 */
public class ApproveBillFilterFactory {

    private ApproveBillFilterFactory() {
    }

    public static ApproveBillFilterService getInstance(String qryType, String tabType) {
        return new ApproveBillFilterService(qryType, tabType);
    }
}
