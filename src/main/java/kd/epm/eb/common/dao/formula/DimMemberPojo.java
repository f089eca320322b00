package kd.epm.eb.common.dao.formula;

public class DimMemberPojo {
    private String dimNumber;
    private Long viewId;
    private String viewNumber;
    private String number;
    private Long id;
    private String name;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public String getViewNumber() {
        return viewNumber;
    }

    public void setViewNumber(String viewNumber) {
        this.viewNumber = viewNumber;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
