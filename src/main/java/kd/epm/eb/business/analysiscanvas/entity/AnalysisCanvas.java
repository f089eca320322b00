/*
 * Holds one canvas row as AnalysisCanvasService.load fills it. It does no checks, so any field is
 * null until it is set.
 */
package kd.epm.eb.business.analysiscanvas.entity;

/**
 * A canvas (sand table) of the analysis: name and save status.
 */
public class AnalysisCanvas {

    private Long id;
    private String number;
    private String name;
    /**
     * The save status code as stored, to compare with the AnalysisCanvasConstants.Status values
     * "0", "1" and "2".
     */
    private String status;
    /**
     * The id of the model that the canvas belongs to.
     */
    private Long modelId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
