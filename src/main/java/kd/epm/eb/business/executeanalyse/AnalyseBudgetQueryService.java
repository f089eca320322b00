package kd.epm.eb.business.executeanalyse;

public class AnalyseBudgetQueryService {

    private static final AnalyseBudgetQueryService INSTANCE = new AnalyseBudgetQueryService();

    public static AnalyseBudgetQueryService getInstance() {
        return INSTANCE;
    }
}
