package kd.epm.eb.formplugin.dimension.action;

import kd.epm.eb.common.utils.LogStats;

/**
 * An action of the dimension pages: beforeAction checks (and may ask the user, isCallBack), then
 * doAction does the work when isBeforeAction allows it, and afterAction runs after it.
 */
public interface IAction {
    String getActionKey();

    void setActionKey(String actionKey);

    void setActionParams(Object... actionParams);

    void setPermKey(String permKey);

    void setStats(LogStats stats);

    void beforeAction();

    /** Whether beforeAction's checks passed, so doAction may run. */
    boolean isBeforeAction();

    /** Whether beforeAction waits for the user's answer (doAction then runs from its callback). */
    boolean isCallBack();

    void doAction();

    void afterAction();

    /** What the action has to report (a message), or an empty text. */
    String getResult();
}
