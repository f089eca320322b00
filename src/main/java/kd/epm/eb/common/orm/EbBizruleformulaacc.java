/*
 * Holds eight values of a rule formula row. Only dimenstionjsonfixString has a setter; the other
 * seven have getters only. All fields are reference types, so any unset field reads as null.
 */
package kd.epm.eb.common.orm;

public class EbBizruleformulaacc {
    private String dimenstionjsonfixString;
    private Long ruleidLong;
    private Long memberidLong;
    private Long pkidLong;
    private String memberkeyString;
    private String isleftString;
    private Long aggtypeLong;
    private String periodshiftString;

    public String getDimenstionjsonfixString() {
        return dimenstionjsonfixString;
    }

    /**
     * The one field this class lets a caller write; through this class's methods the other seven
     * stay as they were when the object was made.
     */
    public void setDimenstionjsonfixString(String dimenstionjsonfixString) {
        this.dimenstionjsonfixString = dimenstionjsonfixString;
    }

    public Long getRuleidLong() {
        return ruleidLong;
    }

    public Long getMemberidLong() {
        return memberidLong;
    }

    public Long getPkidLong() {
        return pkidLong;
    }

    public String getMemberkeyString() {
        return memberkeyString;
    }

    public String getIsleftString() {
        return isleftString;
    }

    public Long getAggtypeLong() {
        return aggtypeLong;
    }

    public String getPeriodshiftString() {
        return periodshiftString;
    }
}
