// Stand-in for the host platform: the views of the organisation structure, with their type numbers.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_ORGUNIT("01"),
    IS_ADMINISTRATIVE("02");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
