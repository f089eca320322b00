package kd.epm.eb.formplugin.analysiscanvas.helper;

public class AnalysisCanvasControlHelper {
}
