// Stand-in for the host platform: the forms' configurations, made from the form id.
package kd.bos.form;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setFormId(formId);
        config.setEntityTypeId(formId);
        return config;
    }

    public static FormConfig getListFormConfig(String formId) {
        return getFormConfig(formId);
    }
}
