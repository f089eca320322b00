package kd.epm.eb.formplugin.dimension.action.verification;

/** A check an action makes before it runs: false stops the action (the check shows why). */
public interface IVerification {
    boolean verification();
}
