// Stand-in for the suite's shared services: a message from one page to another: the operation asked for and its data.
package kd.epm.epbs.common.bean;

import java.io.Serializable;

public class EpbsAppContext implements IContext, Serializable {
    private static final long serialVersionUID = 1L;

    private final String opKey;
    /** The data sent along (no receiver reads it yet). */
    private final Object data;

    public EpbsAppContext(String opKey, Object data) {
        this.opKey = opKey;
        this.data = data;
    }

    @Override
    public String getOpKey() {
        return opKey;
    }
}
