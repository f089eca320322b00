package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/** Small builders of arrays and merged collections. */
public class CollUtils {

    public static QFilter[] getArray(QFilter... filters) {
        return filters;
    }

    /** The items of all the collections in one list, in order. */
    @SafeVarargs
    public static <T> List<T> getMergeList(Collection<? extends T>... collections) {
        List<T> list = new ArrayList<>();
        if (collections != null) {
            for (Collection<? extends T> c : collections) {
                if (c != null) {
                    list.addAll(c);
                }
            }
        }
        return list;
    }
}
