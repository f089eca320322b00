// Stand-in for the host platform: the configuration of a form from its metadata.
package kd.bos.form;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.Plugin;

/**
 * Holds a form's ids and its ordered plug-ins; getPlugins returns the live list, so callers add
 * plug-ins through it.
 */
public class FormConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String formId;
    private String appId;
    private String entityTypeId;
    private String f7ListFormId;
    private final List<Plugin> plugins = new ArrayList<>();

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

    /** The form's plug-ins, in order. */
    public List<Plugin> getPlugins() {
        return plugins;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }
}
