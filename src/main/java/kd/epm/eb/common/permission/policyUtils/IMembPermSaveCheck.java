package kd.epm.eb.common.permission.policyUtils;

import kd.epm.eb.common.permission.pojo.DimMembPermRecord;
import kd.epm.eb.common.permission.pojo.PermSaveArgs;

/**
 * A check of member permissions before they are saved: the first that fails stops the save, its
 * message is shown and, once closed, the page hears the check's action key.
 */
public interface IMembPermSaveCheck {

    /** The message that stops the save; null when the record passes. */
    String check(PermSaveArgs args, DimMembPermRecord record);

    default String getActionKey() {
        return getClass().getSimpleName();
    }
}
