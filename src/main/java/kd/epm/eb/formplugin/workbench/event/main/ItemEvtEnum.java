/*
 * Maps each workbench list toolbar command key to the fully qualified name of the class that
 * handles it, and looks entries up by that key.
 */
package kd.epm.eb.formplugin.workbench.event.main;

public enum ItemEvtEnum {
    LIST_EXAMINE_CHECK("examinecheck_inlist", "kd.epm.eb.formplugin.workbench.event.main.ExamineCheckClickEvt"),
    //报表审核
    LIST_EXAMINE_REPORT("examinereport_inlist", "kd.epm.eb.formplugin.workbench.event.main.ExamineReportClickEvt"),

    //提交
    LIST_COMMIT("btn_batchcommit", "kd.epm.eb.formplugin.workbench.event.main.BatchCommitClickEvt"),

    //撤回
    LIST_COMMIT_CANCEL("btn_batchcancel", "kd.epm.eb.formplugin.workbench.event.main.BatchRevokeClickEvt"),

    //提交上级
    LIST_COMMIT_ORG("btn_commit_org", "kd.epm.eb.formplugin.workbench.event.main.CommitOrgClickEvt"),

    //审批
    LIST_APPROVE("btn_batchapprove", "kd.epm.eb.formplugin.workbench.event.main.BatchApproveClickEvt"),

    //反审批
    LIST_UN_APPROVE("btn_batchunapprove", "kd.epm.eb.formplugin.workbench.event.main.BatchUnApproveClickEvt"),

    //导出报表
    LIST_EXPORT_DATA("btn_export_data", "kd.epm.eb.formplugin.workbench.event.main.ExportClickEvt"),

    //模板导出
    LIST_EXPORT_TEMPLATE("btn_batch_export_template", "kd.epm.eb.formplugin.workbench.event.main.ExportClickEvt"),

    //异步导出列表
    LIST_EXPORT_DOWNLOAD("btn_exportdownloadlist", "kd.epm.eb.formplugin.workbench.event.main.DownloadClickEvt"),

    //导入
    LIST_IMPORT("btn_batch_import_data", "kd.epm.eb.formplugin.workbench.event.main.ImportClickEvt"),

    // 查看流程图
    LIST_VIEW_CHART("btn_viewchart_l", "kd.epm.eb.formplugin.workbench.event.main.ViewFlowChartClickEvt"),
    // 查看审批意见
    LIST_VIEW_APPROVE_OPINION("btn_approveopinion_l", "kd.epm.eb.formplugin.workbench.event.main.ViewApproveOpinionClickEvt"),
    // 查看归口审核表
    LIST_VIEW_CENTRAL_REPORT("btn_viewcentralreport_l", "kd.epm.eb.formplugin.workbench.event.main.ViewCentralReportClickEvt"),
    // 导出版本对比
    LIST_EXPORT_VC("btn_exportvc", "kd.epm.eb.formplugin.workbench.event.main.VersionConstrastExportEvt");

    /**
     * This is the command key matched by getEnumByCmd. Both export entries name ExportClickEvt,
     * which tells template export from data export only by this key, so the keys must stay
     * distinct.
     */
    private final String cmd;

    /**
     * The handler class name is stored as a plain string, so a class that is renamed or moved is
     * not caught at compile time.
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
     * Scans the entries in declaration order and returns the first one whose key equals cmd. An
     * unknown or null cmd yields null, because equals(null) is false, so callers must handle a
     * null result.
     */
    public static ItemEvtEnum getEnumByCmd(String cmd) {
        for (ItemEvtEnum value : ItemEvtEnum.values()) {
            if(value.getCmd().equals(cmd)) {
                return value;
            }
        }
        return null;
    }
}
