// Stand-in for the host platform: the configuration of a form from its metadata.
package kd.bos.form;

import java.io.Serializable;

public class FormConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String formId;
    private String appId;
    private String entityTypeId;
    private String f7ListFormId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }
}
