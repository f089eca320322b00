package kd.epm.eb.business.analysiscanvas;

public class AnalysisCanvasShareService {

    private static final AnalysisCanvasShareService INSTANCE = new AnalysisCanvasShareService();

    public static AnalysisCanvasShareService getInstance() {
        return INSTANCE;
    }
}
