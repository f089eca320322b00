package kd.epm.eb.common.workbench;

public class WorkbenchTreeHelper {

    private static final WorkbenchTreeHelper INSTANCE = new WorkbenchTreeHelper();

    private WorkbenchTreeHelper() {
    }

    public static WorkbenchTreeHelper getInstance() {
        return INSTANCE;
    }


}
