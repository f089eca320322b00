/*
 * Bundles the inputs for opening a template: a version string, a template-type enum name string
 * and a map of custom string parameters. Each is set and read through plain accessors with no
 * checks.
 */
package kd.epm.eb.common.template.pojo;

import java.util.Map;

public class OpenTemplatePojo {
    private String versionString;
    private Map<String,String> customParamMap;
    private String bgTemplateTypeEnumNameString;

    public String getVersionString() {
        return versionString;
    }

    public void setVersionString(String versionString) {
        this.versionString = versionString;
    }

    /**
     * The map is stored by reference, so later changes by the caller show through
     * getCustomParamMap.
     */
    public void setCustomParamMap(Map<String,String> customParamMap) {
        this.customParamMap = customParamMap;
    }

    public String getBgTemplateTypeEnumNameString() {
        return bgTemplateTypeEnumNameString;
    }

    public void setBgTemplateTypeEnumNameString(String bgTemplateTypeEnumNameString) {
        this.bgTemplateTypeEnumNameString = bgTemplateTypeEnumNameString;
    }

    public Map<String, String> getCustomParamMap() {
        return customParamMap;
    }
}
