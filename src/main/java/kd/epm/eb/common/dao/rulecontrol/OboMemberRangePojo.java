/*
 * Holds one member that is controlled one by one: its id, number and name, the member range text
 * taken from it, and the dimension it belongs to. Every value is set once by the constructor and
 * then only read. Nothing checks for nulls.
 */
package kd.epm.eb.common.dao.rulecontrol;

public class OboMemberRangePojo {
    /**
     * The dimension is the last constructor argument, even though it is declared first here.
     */
    private Long oboDim;
    private Long oboMember;
    private String memRange;
    private String oboMemberNumber;
    private String oboMemberName;


    /** A member controlled one by one: its id, number, name, the range taken from it, and its dimension. */
    public OboMemberRangePojo(Long oboMember, String oboMemberNumber, String oboMemberName, String memRange, Long oboDim) {
        this.oboMember = oboMember;
        this.oboMemberNumber = oboMemberNumber;
        this.oboMemberName = oboMemberName;
        this.memRange = memRange;
        this.oboDim = oboDim;
    }

    public Long getOboDim() {
        return oboDim;
    }

    public Long getOboMember() {
        return oboMember;
    }

    public String getMemRange() {
        return memRange;
    }

    public String getOboMemberNumber() {
        return oboMemberNumber;
    }

    public String getOboMemberName() {
        return oboMemberName;
    }
}
