package kd.epm.eb.olap.analysiscanvas.service;

public class AnalysisCubeService {

    public static AnalysisCubeService getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
