package kd.epm.eb.formplugin.sonmodel.entity;

import java.io.Serializable;

/** How an operation of a form is controlled between a main model and its sub models ("1": refused in a sub model on data from the main model). */
public class MainSubControlMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final String FORBID_IN_SUB = "1";

    private final String type;

    public MainSubControlMsg(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
