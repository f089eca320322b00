// Stand-in for the host platform: helpers on data entities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.CloneUtils;

public class OrmUtils {
    /** A copy of the data entity with its entries; with clearPrimaryKeyValue, without its ids. */
    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return new CloneUtils(onlyDbProperty, clearPrimaryKeyValue).clone(dataEntity);
    }
}
