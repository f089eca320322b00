package kd.epm.eb.common.elasticsearch;

import kd.bos.olap.dataSources.CommandInfo;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;

public class OlapDataAuditService {

    private static final OlapDataAuditService INSTANCE = new OlapDataAuditService();

    private OlapDataAuditService() {
    }

    public static OlapDataAuditService getInstance() {
        return INSTANCE;
    }

    /** Marks the command for the audit of the cube's data: the model, the cube and the event of the save under way (OlapContext). */
    public void enhanceCommandWithAudit(String modelNumber, String cubeNumber, CommandInfo command) {
        command.getProperties().put("audit.model", modelNumber);
        command.getProperties().put("audit.cube", cubeNumber);
        SaveDataContext context = OlapContext.getSaveDataContext();
        if (context != null && context.getEvent() != null) {
            command.getProperties().put("audit.event", context.getEvent().name());
        }
    }
}
