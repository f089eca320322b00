package kd.epm.eb.olap.analysiscanvas.service;

public class AnalysisCubeService {

    public static Object getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
