package kd.epm.eb.business.analysiscanvas;

public class AnalysisCanvasBoxService {

    private static final AnalysisCanvasBoxService INSTANCE = new AnalysisCanvasBoxService();

    public static AnalysisCanvasBoxService getInstance() {
        return INSTANCE;
    }
}
