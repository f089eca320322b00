package kd.epm.eb.common.dao.rulecontrol;

public class OboMemberRangePojo {
    private Object oboDim;
    private Object oboMember;
    private String memRange;
    private String oboMemberNumber;
    private String oboMemberName;

    public Object getOboDim() {
        return oboDim;
    }

    public Object getOboMember() {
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
