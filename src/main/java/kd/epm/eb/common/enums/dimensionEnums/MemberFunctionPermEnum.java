/*
 * Maps a button key of the dimension manager to a permission item key and a localized label;
 * getMemberPermEnum finds the entry for a button.
 */
package kd.epm.eb.common.enums.dimensionEnums;

import kd.bos.dataentity.resource.ResManager;

/** The permission item that each member action of the dimension manager needs. */
public enum MemberFunctionPermEnum {
    ADD("btn_add", "addnew", "新增"),
    /**
     * Adding a member and adding a child both need the addnew item, so a check on that item alone
     * cannot tell the two apart.
     */
    ADDCHILD("btn_addchild", "addnew", "新增下级"),
    EDIT("btn_edit", "modify", "修改"),
    DELETE("btn_delete", "delete", "删除"),
    IMPORT("btn_import", "import", "引入"),
    EXPORT("btn_export", "export", "引出");

    private final String actionKey;
    private final String functionKey;
    private final String functionName;

    MemberFunctionPermEnum(String actionKey, String functionKey, String functionName) {
        this.actionKey = actionKey;
        this.functionKey = functionKey;
        this.functionName = functionName;
    }

    public String getFunctionKey() {
        return functionKey;
    }

    public String getFunctionName() {
        // The resource key ends in the ordinal, so reordering the constants would give each one a
        // different label.
        return ResManager.loadKDString(functionName, "MemberFunctionPermEnum_" + ordinal(), "epm-eb-common");
    }

    public static MemberFunctionPermEnum getMemberPermEnum(String actionKey) {
        for (MemberFunctionPermEnum e : values()) {
            // A button key not listed here, or null, yields null.
            if (e.actionKey.equals(actionKey)) {
                return e;
            }
        }
        return null;
    }
}
