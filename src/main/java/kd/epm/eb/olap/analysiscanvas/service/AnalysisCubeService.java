package kd.epm.eb.olap.analysiscanvas.service;

public class AnalysisCubeService {

    private Object analysisDataset;

    public Object getAnalysisDataset(Long canvasId, Long boxId, Long datasetId) {
        throw new UnsupportedOperationException("getAnalysisDataset");
    }

    private static final AnalysisCubeService INSTANCE = new AnalysisCubeService();

    public static AnalysisCubeService getInstance() {
        return INSTANCE;
    }
}
