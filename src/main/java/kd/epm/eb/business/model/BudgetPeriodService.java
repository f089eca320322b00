package kd.epm.eb.business.model;

public class BudgetPeriodService {

    private static final BudgetPeriodService INSTANCE = new BudgetPeriodService();

    public static BudgetPeriodService getInstance() {
        return INSTANCE;
    }
}
