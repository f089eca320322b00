package kd.epm.eb.common.olapdao;

import java.util.HashMap;
import java.util.Map;

/** Where cube reads of an analysis canvas box go: the canvas, the box, and the analysis cube that stands in for each dataset. */
public class AnalysisContext {
    private Long analysisCubeId;
    private final Long analysisCanvasId;
    private final Long analysisBoxId;
    private int seq;
    private final Map<Long, String> analysisCubeMap = new HashMap<>();

    public AnalysisContext(Long analysisCanvasId, Long analysisBoxId) {
        this.analysisCanvasId = analysisCanvasId;
        this.analysisBoxId = analysisBoxId;
    }

    public AnalysisContext(Long analysisCubeId, Long analysisCanvasId, Long analysisBoxId, int seq) {
        this(analysisCanvasId, analysisBoxId);
        this.analysisCubeId = analysisCubeId;
        this.seq = seq;
    }

    public Long getAnalysisCanvasId() {
        return analysisCanvasId;
    }

    public Long getAnalysisBoxId() {
        return analysisBoxId;
    }

    /** Dataset id to the number of the analysis cube read instead of the dataset's cube. */
    public Map<Long, String> getAnalysisCubeMap() {
        return analysisCubeMap;
    }
}
