// Stand-in for the host platform: a menu of an application: id, parent, name, form and icon.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String parentId;
    private final LocaleString name;
    private final String formId;
    private final String naviVector;

    public AppMenuInfo(String id, String parentId, LocaleString name, String formId, String naviVector) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.formId = formId;
        this.naviVector = naviVector;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public LocaleString getName() {
        return name;
    }

    public String getFormId() {
        return formId;
    }

    public String getNaviVector() {
        return naviVector;
    }
}
