package kd.epm.eb.business.analysiscanvas;

public class AnalysisLogService {

    private static final AnalysisLogService INSTANCE = new AnalysisLogService();

    public static AnalysisLogService getInstance() {
        return INSTANCE;
    }
}
