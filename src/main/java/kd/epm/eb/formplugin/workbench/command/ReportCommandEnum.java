/*
 * Maps each command string used by the report workbench to the fully qualified name of its
 * handling class, which IReportCommand.dispatchCommand loads by reflection. Lookup walks the
 * constants in declaration order and matches the whole string exactly. Class names are plain
 * strings that the compiler does not check, so a moved or renamed class only fails at dispatch
 * time, as a KDBizException.
 */
package kd.epm.eb.formplugin.workbench.command;

public enum ReportCommandEnum {


    //close 回调
    EXAMINE_CHECK_CALLBACK("examineCheckResult", "kd.epm.eb.formplugin.workbench.command.closecallback.ExamineCheckCloseCallBack"),
    EXAMINE_REPORT_CALLBACK("examineCheckReport", "kd.epm.eb.formplugin.workbench.command.closecallback.ExamineReportCloseCallBack"),
    /**
     * This constant and the next map two different command strings to the same class. Dispatch
     * passes the matched string to the constructor, so the class can tell the two cases apart
     * through getCmd.
     */
    IMPORT_DATA_HANDLE_CALLBACK("importData", "kd.epm.eb.formplugin.workbench.command.closecallback.ImportDataCloseCallBack"),
    IMPORT_DATA_END_CALLBACK("importDataCloseCallBack", "kd.epm.eb.formplugin.workbench.command.closecallback.ImportDataCloseCallBack"),

    COMMIT_CALLBACK("commit", "kd.epm.eb.formplugin.workbench.command.closecallback.CommitCloseCallBack"),
    REVOKE_CALLBACK("btn_batchcancel", "kd.epm.eb.formplugin.workbench.command.closecallback.BatchRevokeCloseCallBack"),
    APPROVE_CALLBACK("btn_batchapprove", "kd.epm.eb.formplugin.workbench.command.closecallback.BatchApproveCloseCallBack"),

    /**
     * This key shares the orgcommit prefix with the confirm entry below but maps to a different
     * class; exact matching keeps the two separate.
     */
    ORG_COMMIT_NOT_PROMPT_CONFIRM("orgcommit_notpromptconfirm", "kd.epm.eb.formplugin.workbench.command.closecallback.CommitOrgCloseCallBack"),

    //confirm 回调
    COMMIT_ORG_CONFIRM_CALLBACK("orgcommit", "kd.epm.eb.formplugin.workbench.command.confirmcallback.CommitOrgConfirmCallBack"),
    BATCH_UNAPPROVE_CONFIRM_CALLBACK("btn_batchunapprove","kd.epm.eb.formplugin.workbench.command.confirmcallback.BatchUnApproveConfirmCallBack"),
    REPORT_UNAPPROVE_CONFIRM_CALLBACK("btn_unaudit","kd.epm.eb.formplugin.workbench.command.confirmcallback.ReportUnApproveConfirmCallBack"),
    REPORT_SORT_CONFIRM_CALLBACK("sortInfoConfirm", "kd.epm.eb.formplugin.workbench.command.confirmcallback.SortConfirmCallBack"),
    /**
     * From here through the export entry, the classes come from the closecallback package despite
     * following the confirm heading. Only the class string decides what is loaded.
     */
    CALLBACK_UPLOAD_ATTACHMENT("callback_upload_attchement", "kd.epm.eb.formplugin.workbench.command.closecallback.AttachmentEditCloseCallBack"),
    CALLBACK_UPLOAD_CELL_ATTACHMENT("callback_upload_cell_attchement", "kd.epm.eb.formplugin.workbench.command.closecallback.AttachmentEditCloseCallBack"),
    CALLBACK_CURRENCY_CONVERT("currency_convert", "kd.epm.eb.formplugin.workbench.command.closecallback.CurrencyConvertCloseCallBack"),
    /**
     * Strings ending in an underscore still match only exactly: "filter_" finds this constant,
     * while "filter_org" finds nothing and dispatch returns null.
     */
    CALLBACK_FILTER_F7("filter_", "kd.epm.eb.formplugin.workbench.command.closecallback.ReportFilterF7CloseCallBack"),
    CALLBACK_SYS_CUR_VAR_F7("syscurvar_", "kd.epm.eb.formplugin.workbench.command.closecallback.ReportSysCurVarF7CloseCallBack"),
    CALLBACK_EXPORT_DATA("exportReportData", "kd.epm.eb.formplugin.workbench.command.closecallback.ExportDataCloseCallBack"),

    DEL_REPORT_ATTACHE_CONFIRM("callback_delete_attachement","kd.epm.eb.formplugin.workbench.command.confirmcallback.DelAttachmentConfirmCallBack"),
    DEL_CELL_ATTACHE_CONFIRM("callback_delete_cell_attachement","kd.epm.eb.formplugin.workbench.command.confirmcallback.DelAttachmentConfirmCallBack"),
    EXIT_CONFIRM("btn_exit", "kd.epm.eb.formplugin.workbench.command.confirmcallback.ExitConfirmCallBack"),
    REFRESH_CONFIRM("confirm_refresh", "kd.epm.eb.formplugin.workbench.command.confirmcallback.RefreshConfirmCallBack"),
    FILTERF7_CONFIRM("confirm_filterf7", "kd.epm.eb.formplugin.workbench.command.confirmcallback.ReportFilterF7ConfirmCallBack"),
    /**
     * The "$reset" suffix makes a separate key that reaches the same class as the line above,
     * which again tells the two apart by the command string.
     */
    FILTERF7_CONFIRM_RESET("confirm_filterf7$reset", "kd.epm.eb.formplugin.workbench.command.confirmcallback.ReportFilterF7ConfirmCallBack"),
    SYSCURF7_CONFIRM("confirm_syscurf7", "kd.epm.eb.formplugin.workbench.command.confirmcallback.ReportSysCurF7ConfirmCallBack"),
    CONFIRM_PAGECHANGE_CONFIRM("viewdimchange_", "kd.epm.eb.formplugin.workbench.command.confirmcallback.ReportPageF7ConfirmCallBack"),
    EXIT_REPEAT_CONFIRM("confirm_exit", "kd.epm.eb.formplugin.workbench.command.confirmcallback.ExitRepeatConfirmCallBack"),
    COMMIT_REPEAT_CONFIRM("confirm_commit", "kd.epm.eb.formplugin.workbench.command.confirmcallback.ReportCommitRepeatConfirmCallBack"),
    APPROVE_REPEAT_CONFIRM("confirm_approve", "kd.epm.eb.formplugin.workbench.command.confirmcallback.ReportApproveRepeatConfirmCallBack"),
    SAVE_REPEAT_CONFIRM("repeat_confirm", "kd.epm.eb.formplugin.workbench.command.confirmcallback.SaveRepeatConfirmCallBack"),
    SWICHTAB_CONFIRM("swichtab_confirm","kd.epm.eb.formplugin.workbench.command.confirmcallback.SwitchTabConfirmCallBack"),
    CLOSE_ADJUST_PANEL("closeAdjustRecord","kd.epm.eb.formplugin.workbench.command.closecallback.AdjustRecordPanelCloseCallBack"),
    RELOAD_CONFIRM("confirm_reload","kd.epm.eb.formplugin.workbench.command.confirmcallback.ReloadDataConfirmCallBack"),
    CLOSEBACK_CHECKREPORTTAB("callback_checkReportTab","kd.epm.eb.formplugin.workbench.command.confirmcallback.CheckTabConfirmCallBack"),
    CLOSEBACK_CHECKTEMPLATECATATAB("callback_checkTemplatetTab","kd.epm.eb.formplugin.workbench.command.confirmcallback.CheckTemplateCataTabConfirmCallBack");

    private final String cmd;
    private final String clazz;

    private ReportCommandEnum(String cmd, String clazz) {
        this.cmd = cmd;
        this.clazz = clazz;
    }

    public String getCmd() {
        return cmd;
    }

    public String getClazz() {
        return clazz;
    }

    /**
     * Linear scan over values(), which returns a new array on each call. With all strings unique,
     * the scan order does not change the result. A null argument matches no constant, since equals
     * on a non-null string returns false, so null is returned.
     */
    public static ReportCommandEnum getEnumByCmd(String cmd) {
        for (ReportCommandEnum e : ReportCommandEnum.values()) {
            if (e.getCmd().equals(cmd)) {
                return e;
            }
        }
        return null;
    }

}
