package kd.epm.eb.olap.analysiscanvas.model;

public class AnalysisCanvasDataset {

    private Long analysisCubeId;
    private Object analysisCubeNum;
    private Object seq;

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public Object getAnalysisCubeNum() {
        return analysisCubeNum;
    }

    public Object getSeq() {
        return seq;
    }
}
