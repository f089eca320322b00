package kd.epm.eb.business.workbench;

public class WorkbenchVarDataService {

    private static final WorkbenchVarDataService INSTANCE = new WorkbenchVarDataService();

    public static WorkbenchVarDataService getInstance() {
        return INSTANCE;
    }
}
