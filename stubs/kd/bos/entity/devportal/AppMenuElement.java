// Stand-in for the host platform: a menu in an application's metadata: its id and the form it opens.
package kd.bos.entity.devportal;

import java.io.Serializable;

public class AppMenuElement implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String formId;

    public AppMenuElement(String id, String formId) {
        this.id = id;
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }
}
