package kd.epm.eb.common.olapdao;

import java.util.HashMap;
import java.util.Map;

public class AnalysisContext {
    private Map<String, Object> analysisCubeMap;
    private Long analysisCanvasId;
    private Long analysisBoxId;


    public AnalysisContext(Long analysisCanvasId, Long analysisBoxId) {
        this.analysisCanvasId = analysisCanvasId;
        this.analysisBoxId = analysisBoxId;
        this.analysisCubeMap = new HashMap<>();
    }

    public Map<String, Object> getAnalysisCubeMap() {
        return analysisCubeMap;
    }

    public Long getAnalysisCanvasId() {
        return analysisCanvasId;
    }

    public Long getAnalysisBoxId() {
        return analysisBoxId;
    }
}
