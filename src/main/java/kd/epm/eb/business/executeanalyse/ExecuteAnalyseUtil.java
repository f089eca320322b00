package kd.epm.eb.business.executeanalyse;

public class ExecuteAnalyseUtil {

    private static final ExecuteAnalyseUtil INSTANCE = new ExecuteAnalyseUtil();

    public static ExecuteAnalyseUtil getInstance() {
        return INSTANCE;
    }
}
