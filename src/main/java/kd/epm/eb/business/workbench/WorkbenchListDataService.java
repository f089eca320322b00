package kd.epm.eb.business.workbench;

public class WorkbenchListDataService {

    private static final WorkbenchListDataService INSTANCE = new WorkbenchListDataService();

    public static WorkbenchListDataService getInstance() {
        return INSTANCE;
    }
}
