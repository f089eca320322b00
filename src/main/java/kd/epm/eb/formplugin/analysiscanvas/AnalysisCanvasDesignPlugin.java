package kd.epm.eb.formplugin.analysiscanvas;

public class AnalysisCanvasDesignPlugin {
}
