package kd.epm.eb.common.bgmddatalock;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/** The data locks of a business model: which cells (members by dimension) may no longer be changed. */
public interface IBgmdDataLockCache {

    /** Whether the cell's data is locked. */
    boolean isDataLock(Map<String, String> cellMembers);

    /** Whether the cell's data is locked, and by which lock case (null for none). */
    Pair<Boolean, Long> isDataLockWithCase(Map<String, String> cellMembers);

    /** Whether some cell of the scope (dimension to members; a dimension left out is any member) is locked. */
    boolean isDataLockScope(Map<String, Set<String>> scope);
}
