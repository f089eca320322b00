package kd.epm.eb.common.olapdao;

import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;

/** Why the cube data being saved changes: the event recorded in the data audit. */
public class SaveDataContext {
    private final OlapDataAuditEventEnum event;

    public SaveDataContext(OlapDataAuditEventEnum event) {
        this.event = event;
    }

    public OlapDataAuditEventEnum getEvent() {
        return event;
    }
}
