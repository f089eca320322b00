package kd.epm.eb.common.olapdao;

import java.util.Map;

public class AnalysisContext {
    private Map<String, Object> analysisCubeMap;
    private Long analysisCanvasId;
    private Long analysisBoxId;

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
