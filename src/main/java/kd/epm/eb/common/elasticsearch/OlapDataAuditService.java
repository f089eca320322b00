package kd.epm.eb.common.elasticsearch;

import kd.bos.olap.dataSources.ComputingCommandInfo;

public class OlapDataAuditService {

    private static final OlapDataAuditService INSTANCE = new OlapDataAuditService();

    private OlapDataAuditService() {
    }

    public static OlapDataAuditService getInstance() {
        return INSTANCE;
    }

    /**
     * Has the data that the command changes audited: the command carries the model and the cube
     * it writes to, for the audit of its changes.
     */
    public void enhanceCommandWithAudit(String modelNumber, String cubeNumber, ComputingCommandInfo command) {
        command.getProperties().put("audit.model", modelNumber);
        command.getProperties().put("audit.cube", cubeNumber);
    }
}
