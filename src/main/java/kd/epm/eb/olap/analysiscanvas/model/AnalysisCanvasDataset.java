package kd.epm.eb.olap.analysiscanvas.model;

/** The analysis cube that a canvas box reads instead of a data set's cube: its id, number and place among the box's cubes. */
public class AnalysisCanvasDataset {

    private final Long analysisCubeId;
    private final String analysisCubeNum;
    private final int seq;

    public AnalysisCanvasDataset(Long analysisCubeId, String analysisCubeNum, int seq) {
        this.analysisCubeId = analysisCubeId;
        this.analysisCubeNum = analysisCubeNum;
        this.seq = seq;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public String getAnalysisCubeNum() {
        return analysisCubeNum;
    }

    public int getSeq() {
        return seq;
    }
}
