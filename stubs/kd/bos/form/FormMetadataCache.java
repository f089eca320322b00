// Stand-in for the host platform: the forms' configurations, made from the form id and the plug-ins
// that the run's input names for it.
package kd.bos.form;

import kd.bos.entity.plugin.Plugin;
import kd.bos.launcher.Launcher;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setFormId(formId);
        config.setEntityTypeId(formId);
        for (String className : Launcher.plugins(formId)) {
            config.getPlugins().add(new Plugin(className, true));
        }
        return config;
    }

    public static FormConfig getListFormConfig(String formId) {
        return getFormConfig(formId);
    }
}
