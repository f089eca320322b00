// Stand-in for the host platform: how a shared cache is kept available (the in-process cache ignores it).
package kd.bos.cache;

import java.io.Serializable;

public class DistributeCacheHAPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean readFromBackup;
    private final boolean writeToBackup;

    public DistributeCacheHAPolicy(boolean readFromBackup, boolean writeToBackup) {
        this.readFromBackup = readFromBackup;
        this.writeToBackup = writeToBackup;
    }
}
