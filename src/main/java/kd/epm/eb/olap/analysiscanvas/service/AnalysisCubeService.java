package kd.epm.eb.olap.analysiscanvas.service;

public class AnalysisCubeService {

    private Object analysisDataset;

    public Object getAnalysisDataset(Long arg0, Long arg1, Long arg2) {
        throw new UnsupportedOperationException("getAnalysisDataset");
    }

    private static final AnalysisCubeService INSTANCE = new AnalysisCubeService();

    public static AnalysisCubeService getInstance() {
        return INSTANCE;
    }
}
