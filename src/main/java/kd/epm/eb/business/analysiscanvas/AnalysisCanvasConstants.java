package kd.epm.eb.business.analysiscanvas;

public class AnalysisCanvasConstants {
}
