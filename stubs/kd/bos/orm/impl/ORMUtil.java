// Stand-in for the host platform: reads the kind of a "like" compare from its hint.
package kd.bos.orm.impl;

import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.QFilterHint;

public final class ORMUtil {
    private ORMUtil() {
    }

    public static boolean isContains(QFilterHint hint) {
        return hint == LikeHint.CONTAINS;
    }

    public static boolean isNotContains(QFilterHint hint) {
        return hint == LikeHint.NOT_CONTAINS;
    }

    public static boolean isStartWith(QFilterHint hint) {
        return hint == LikeHint.START_WITH;
    }

    public static boolean isEndWith(QFilterHint hint) {
        return hint == LikeHint.END_WITH;
    }
}
