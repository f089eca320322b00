// Stand-in for the host platform: the value of a filter on "empty" (null or blank).
package kd.bos.orm.query;

import java.io.Serializable;

public final class QEmptyValue implements Serializable {
    private static final long serialVersionUID = 1L;
}
