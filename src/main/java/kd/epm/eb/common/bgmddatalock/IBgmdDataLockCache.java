package kd.epm.eb.common.bgmddatalock;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/** The data locks of a business model, to check cells (dimension number to member number) against. */
public interface IBgmdDataLockCache {
    /** Whether the cell is locked. */
    boolean isDataLock(Map<String, String> cell);

    /** Whether the cell is locked, with the lock case (bgmd_datalockcase) that locked it (null when none). */
    Pair<Boolean, Long> isDataLockWithCase(Map<String, String> cell);

    /** Whether a cell of the scope (dimension number to member numbers; a dimension left out: any member) is locked. */
    boolean isDataLockScope(Map<String, Set<String>> scope);
}
