/*
 * Holds the applier as a plain bean of independent fields: the user's id, name, phone and picture,
 * then company, department and position. Each id sits beside its name with no lookup, so the two
 * agree only if callers set both.
 */
package kd.epm.eb.formplugin.excel.excelEntity.submit;

/** The applier of an approval bill that the Excel add-in submits: the user, with company, department and position. */
public class ExcelDimRangeUserInfo {

    private long userId;
    private String userName;
    private String phone;
    /**
     * Kept as a plain string; nothing here checks its form.
     */
    private String picUrl;
    /**
     * Company and department are each held by an id and a name; the ids read as 0 until set.
     */
    private long companyId;
    private String companyName;
    private long deptId;
    private String deptName;
    /**
     * Free text, not an id.
     */
    private String position;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public long getDeptId() {
        return deptId;
    }

    public void setDeptId(long deptId) {
        this.deptId = deptId;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
