package kd.epm.eb.common.eventbus.event;

import java.io.Serializable;
import java.util.List;

/** Asks the nodes to reload a kind of cache ("rule", ...) for what the payload names. */
public class CacheReloadEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String type;
    private final CacheReloadPayload payload;

    public CacheReloadEvent(String type, CacheReloadPayload payload) {
        this.type = type;
        this.payload = payload;
    }

    public String getType() {
        return type;
    }

    public CacheReloadPayload getPayload() {
        return payload;
    }

    /** What to reload: the business models concerned. */
    public static class CacheReloadPayload implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<Long> bizModelIds;

        public List<Long> getBizModelIds() {
            return bizModelIds;
        }

        public void setBizModelIds(List<Long> bizModelIds) {
            this.bizModelIds = bizModelIds;
        }
    }
}
