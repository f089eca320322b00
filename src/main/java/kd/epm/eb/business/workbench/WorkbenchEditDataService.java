package kd.epm.eb.business.workbench;

public class WorkbenchEditDataService {

    private static final WorkbenchEditDataService INSTANCE = new WorkbenchEditDataService();

    public static WorkbenchEditDataService getInstance() {
        return INSTANCE;
    }
}
