/*
 * Immutable holder: every value is set once by the constructor and only read through getters
 * afterwards, so a changed flag or position needs a new instance.
 */
package kd.epm.eb.formplugin.paramter;

/** The control parameters of one org of the parameter tree: its flags and where it sits. */
public class ControlParameterModel {
    private final long orgid;
    private final boolean showebbalance;
    private final boolean showcheckmempermission;
    private final boolean showbeyondmessage;
    private final long parent;
    private final boolean isinfluential;
    private final String longnumber;
    private final String name;
    private final String orgnumber;

    /**
     * The arguments are positional, and the four booleans sit next to each other with no checks,
     * so swapping two of them at a call site still compiles and sets the wrong flag; null strings
     * are stored as given.
     */
    public ControlParameterModel(long orgid, boolean showebbalance, boolean showcheckmempermission,
            boolean showbeyondmessage, long parent, boolean isinfluential, String longnumber, String name,
            String orgnumber) {
        this.orgid = orgid;
        this.showebbalance = showebbalance;
        this.showcheckmempermission = showcheckmempermission;
        this.showbeyondmessage = showbeyondmessage;
        this.parent = parent;
        this.isinfluential = isinfluential;
        this.longnumber = longnumber;
        this.name = name;
        this.orgnumber = orgnumber;
    }

    public long getOrgid() {
        return orgid;
    }

    public boolean isShowebbalance() {
        return showebbalance;
    }

    public boolean isShowcheckmempermission() {
        return showcheckmempermission;
    }

    public boolean isShowbeyondmessage() {
        return showbeyondmessage;
    }

    public long getParent() {
        return parent;
    }

    public boolean isIsinfluential() {
        return isinfluential;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public String getName() {
        return name;
    }

    public String getOrgnumber() {
        return orgnumber;
    }
}
