/*
 * Two task states, undo "1" and done "2". getCode gives the code and getName a localized label.
 */
package kd.epm.eb.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum TaskProcessStateEnum {
    UNDO("1", "undo"),
    DONE("2", "done");

    private final String code;
    private final String name;

    TaskProcessStateEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // Keyed by ordinal, so UNDO reads TaskProcessStateEnum_0 and DONE reads
        // TaskProcessStateEnum_1.
        return ResManager.loadKDString(name, "TaskProcessStateEnum_" + ordinal(), "epm-eb-common");
    }
}
