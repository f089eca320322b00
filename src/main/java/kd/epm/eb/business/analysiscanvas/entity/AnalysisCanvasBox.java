package kd.epm.eb.business.analysiscanvas.entity;

/**
 * A sandbox of a canvas; the base box holds the original data and is read-only.
 */
public class AnalysisCanvasBox {

    private Long id;
    private Long canvasId;
    private String name;
    private boolean base;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isBase() {
        return base;
    }

    public void setBase(boolean base) {
        this.base = base;
    }
}
