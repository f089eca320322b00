package kd.epm.eb.business.paramssetting;

public class ReportWorkBenchParamsHelper {

    private static final ReportWorkBenchParamsHelper INSTANCE = new ReportWorkBenchParamsHelper();

    public static ReportWorkBenchParamsHelper getInstance() {
        return INSTANCE;
    }
}
