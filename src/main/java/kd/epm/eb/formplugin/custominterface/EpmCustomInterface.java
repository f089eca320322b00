package kd.epm.eb.formplugin.custominterface;

/** A customer's extension of adjust bills, named by class in a parameter: whether the org is checked. */
public interface EpmCustomInterface {
    boolean isCheckOrg();
}
