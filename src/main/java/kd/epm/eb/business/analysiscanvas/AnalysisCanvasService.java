package kd.epm.eb.business.analysiscanvas;

public class AnalysisCanvasService {

    private static final AnalysisCanvasService INSTANCE = new AnalysisCanvasService();

    public static AnalysisCanvasService getInstance() {
        return INSTANCE;
    }
}
