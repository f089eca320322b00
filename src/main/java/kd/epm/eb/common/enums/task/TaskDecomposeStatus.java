/*
 * Decomposition state of a task: "1" once decomposed, "0" while only saved. getValue gives the
 * stored code.
 */
package kd.epm.eb.common.enums.task;

public enum TaskDecomposeStatus {
    DECOMPOSED("1", "decomposed"),
    SAVE("0", "save");

    private final String code;
    private final String name;

    TaskDecomposeStatus(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getValue() {
        return code;
    }
}
