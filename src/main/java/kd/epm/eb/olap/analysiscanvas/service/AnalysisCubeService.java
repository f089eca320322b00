package kd.epm.eb.olap.analysiscanvas.service;

public class AnalysisCubeService {

    private static final AnalysisCubeService INSTANCE = new AnalysisCubeService();

    public static AnalysisCubeService getInstance() {
        return INSTANCE;
    }
}
