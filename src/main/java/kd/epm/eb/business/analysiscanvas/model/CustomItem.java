package kd.epm.eb.business.analysiscanvas.model;

/**
 * An element of a canvas: its id, its type ("report", "select", ...) and its settings as JSON text.
 */
public class CustomItem {

    private String id;
    private String type;
    private String model;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }
}
