// Stand-in for the host platform: the compare operators of a QFilter.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String not_in = "not in";
    public static final String like = "like";

    private QCP() {
    }
}
