package kd.epm.eb.business.analysiscanvas.entity;

public class AnalysisCanvasBox {
}
