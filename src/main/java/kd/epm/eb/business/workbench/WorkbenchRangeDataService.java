package kd.epm.eb.business.workbench;

public class WorkbenchRangeDataService {

    private static final WorkbenchRangeDataService INSTANCE = new WorkbenchRangeDataService();

    public static WorkbenchRangeDataService getInstance() {
        return INSTANCE;
    }
}
