// Stand-in for the host platform: an entry of the operation log.
package kd.bos.log.api;

import java.io.Serializable;

public class AppLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
