package kd.epm.eb.spread.template.spreadmanager.dynamic;

import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;

public class EbSpreadManagerV2 extends EbSpreadManager {

    private boolean overColLimit;
    private boolean overRowLimit;

    public boolean isOverColLimit() {
        return overColLimit;
    }

    public boolean isOverRowLimit() {
        return overRowLimit;
    }
}
