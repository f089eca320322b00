/*
 * Maps each workbench report button or control command key to the fully qualified name of the
 * click event class that handles it. Some classes serve several keys: both attachment buttons
 * share AttachementClickEvt, and export data and export template share ExportClickEvt, which tells
 * them apart by the key it was created with. getEnumByCmd turns an incoming key back into its
 * entry.
 */
package kd.epm.eb.formplugin.workbench.event.report;

public enum ItemEvtEnum {

    REPORT_COMMIT("btn_commit", "kd.epm.eb.formplugin.workbench.event.report.ReportCommitClickEvt"),
    REPORT_REVOKE("btn_cancelcommit", "kd.epm.eb.formplugin.workbench.event.report.ReportRevokeClickEvt"),
    REPORT_APPROVE("btn_approve", "kd.epm.eb.formplugin.workbench.event.report.ReportApproveClickEvt"),
    REPORT_UNAPPROVE("btn_unapprove", "kd.epm.eb.formplugin.workbench.event.report.ReportUnApproveClickEvt"),
    REPORT_VIEW_CHART("btn_viewchart", "kd.epm.eb.formplugin.workbench.event.report.ReportViewFlowChartClickEvt"),
    REPORT_VIEW_APPROVE_OPINION("btn_approveopinion", "kd.epm.eb.formplugin.workbench.event.report.ReportViewApproveOpinionClickEvt"),
    REPORT_SAVE("btn_save","kd.epm.eb.formplugin.workbench.event.report.SaveClickEvt"),
    REPORT_WEAVEDESC("btn_weavedesc","kd.epm.eb.formplugin.workbench.event.report.WeavedescClickEvt"),
    REPORT_ATTACHEMENT("btn_attachement","kd.epm.eb.formplugin.workbench.event.report.AttachementClickEvt"),
    REPORT_DEL_ATTACHEMENT("btn_delattachement","kd.epm.eb.formplugin.workbench.event.report.AttachementClickEvt"),
    REPORT_CURRENCY_CONVERT("btn_currency_convert","kd.epm.eb.formplugin.workbench.event.report.CurrencyConvertClickEvt"),
    ADJUST_REMARK("btn_adjustremark","kd.epm.eb.formplugin.workbench.event.report.AdjustRemarkClickEvt"),
    ADJUST_RECORD("btn_adjustrecord","kd.epm.eb.formplugin.workbench.event.report.AdjustRecordClickEvt"),
    VERSION_CONSTRAST("btn_versionconstrast","kd.epm.eb.formplugin.workbench.event.report.VersionConstrastClickEvt"),
    EXPORT_DATA("btn_export_data","kd.epm.eb.formplugin.workbench.event.report.ExportClickEvt"),
    EXPORT_TEMPLATE("btn_export_template","kd.epm.eb.formplugin.workbench.event.report.ExportClickEvt"),
    EXPORT_DOWNLOAD("btn_exportdownloadlist","kd.epm.eb.formplugin.workbench.event.main.DownloadClickEvt"),
    IMPORT_DATA("btn_import_data","kd.epm.eb.formplugin.workbench.event.report.ImportClickEvt"),
    EXAMINE_CHECK("examine_remark","kd.epm.eb.formplugin.workbench.event.report.ExamineCheckClickEvt"),
    EXAMINE_REPORT("examine_report","kd.epm.eb.formplugin.workbench.event.report.ExamineReportClickEvt"),
    REFRESH("btn_refresh","kd.epm.eb.formplugin.workbench.event.report.ReportRefreshClickEvt"),
    EXIT("btn_exit","kd.epm.eb.formplugin.workbench.event.report.ExitClickEvt"),
    /**
     * These keys end in an underscore, but getEnumByCmd compares with equals. Only the exact
     * string matches there, so a key such as filter_abc returns null.
     */
    REPORT_PAGEDIM_F7_BEFORECLICK("ebf7_","kd.epm.eb.formplugin.workbench.event.report.ReportPageViewF7ClickEvt"),
    REPORT_FILTER_F7_BEFORECLICK("filter_","kd.epm.eb.formplugin.workbench.event.report.ReportFilterF7ClickEvt"),
    REPORT_SYS_CUR_VAR_F7_BEFORECLICK("syscurvar_","kd.epm.eb.formplugin.workbench.event.report.ReportSysCurVarF7ClickEvt"),
    TABICON("tabicon","kd.epm.eb.formplugin.workbench.event.report.TabiconClickEvt"),
    REPORT_RELOADDATA_CLICK("reloaddata", "kd.epm.eb.formplugin.workbench.event.report.ReloadDataClickEvt"),
    ;

    private final String cmd;

    /**
     * The handler is stored as a class-name string, so the compiler does not check that the class
     * exists.
     */
    private final String clazz;

    ItemEvtEnum(String cmd, String clazz) {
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
     * Linear scan with exact, case-sensitive matching, where the first matching entry wins. An
     * unknown or null key returns null, so callers must check the result.
     */
    public static ItemEvtEnum getEnumByCmd(String cmd) {
        for (ItemEvtEnum e:values()) {
            if(e.getCmd().equals(cmd)){
                return e;
            }
        }
        return null;
    }
}
