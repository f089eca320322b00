package kd.epm.eb.business.analysiscanvas.model;

public class CustomItem {
}
