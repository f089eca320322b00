/*
 * Shares one set of cancelled task log ids across threads. cacheCancelTaskLogIds adds ids, and
 * judgeTaskCancel throws for as long as the given id stays in the set. removeCancelTaskLogIdCache
 * takes an id out, and a null id or set is ignored by every method.
 */
package kd.epm.eb.common.report.ruleexec;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.epm.eb.common.report.ruleexec.exception.RuleCaseExecCancelException;

/** Stops a rule case execution whose task was cancelled, by throwing at its next check. */
public final class RuleCaseExecExceptionHelper {

    private static final RuleCaseExecExceptionHelper INSTANCE = new RuleCaseExecExceptionHelper();

    /**
     * A concurrent set, so one thread can add ids while running tasks check them. Ids stay until
     * removed, so a reused id still counts as cancelled.
     */
    private final Set<Long> cancelled = ConcurrentHashMap.newKeySet();

    private RuleCaseExecExceptionHelper() {
    }

    public static RuleCaseExecExceptionHelper getInstance() {
        return INSTANCE;
    }

    public void cacheCancelTaskLogIds(Set<Long> taskLogIds) {
        if (taskLogIds != null) {
            cancelled.addAll(taskLogIds);
        }
    }

    public void removeCancelTaskLogIdCache(Long taskLogId) {
        if (taskLogId != null) {
            cancelled.remove(taskLogId);
        }
    }

    public void judgeTaskCancel(Long taskLogId) {
        if (taskLogId != null && cancelled.contains(taskLogId)) {
            throw new RuleCaseExecCancelException("rule case task " + taskLogId + " cancelled");
        }
    }
}
