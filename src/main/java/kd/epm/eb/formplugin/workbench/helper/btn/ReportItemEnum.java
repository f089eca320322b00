/*
 * Maps a report task status name to the fixed set of toolbar and menu item keys shown in that
 * status. ReportItemHelper looks the constant up by a BgTaskStateEnum name and passes getItemArr
 * straight to setVisible. Statuses without a constant of the same name fall back to UNPREPARED.
 */
package kd.epm.eb.formplugin.workbench.helper.btn;

public enum ReportItemEnum {

    /**
     * 状态=未编制/未填报/编制准备，填报准备
     * <p>
     * 包含按钮：保存，提交，编制说明，报表审批备注，单据流审批历史，货币转换，附件，删除附件，导出，导入
     * 导出下载清单，全部展开，收起全部，刷新，关闭
     *
     */
    UNPREPARED(new String[]{"btn_save", "btn_commit", "examine_remark", "examine_report", "btn_weavedesc", "btn_currency_convert", "btn_attachement", "btn_delattachement", "btn_export_data",
            "btn_export_template", "btn_import_data", "btn_exportdownloadlist", "btn_expandall", "btn_shrinkall", "btn_refresh", "btn_exit"}),

    /**
     * 状态=进行中
     * <p>
     * 包含按钮：撤回，审批，报表审批备注，单据流审批历史，编制说明，查看图形，审批意见，调整记录（表单）,调整记录（表格），
     * 附件，导出，导出下载清单，流程流转，流转记录，协调，批量协调，全部展开，收起全部，刷新，关闭
     * <p>
     * 报表模板为静态类型时
     * 展开|收起按钮不展示
     */
    UNDERWAY(new String[]{"btn_cancelcommit", "btn_approve", "examine_remark", "examine_report", "btn_weavedesc", "btn_viewchart", "btn_approveopinion", "btn_adjustrecord", "btn_adjustremark", "btn_attachement",
            "btn_delattachement", "btn_export_data", "btn_exportdownloadlist", "btn_circulation", "btn_circulationrecord", "btn_allowaddsign","btn_transfer","btn_coordinate","btn_coortransfer", "btn_expandall", "btn_shrinkall", "btn_refresh", "btn_exit"}),

    /**
     * 状态=已完成
     * <p>
     * 报表审批备注，单据流审批历史，编制说明，查看图形，审批意见,调整记录（表单）,调整记录（表格）,
     * 反批准，导出，导出下载清单，关闭 ，展开|收起按钮（当模板类型为动态类型的时候展示）,刷新
     * <p>
     */
    COMPLETED(new String[]{"btn_unapprove", "examine_remark", "examine_report", "btn_weavedesc", "btn_viewchart", "btn_approveopinion", "btn_adjustrecord", "btn_adjustremark",
            "btn_export_data", "btn_exportdownloadlist", "btn_expandall", "btn_shrinkall", "btn_refresh", "btn_exit"}),

    /**
     * 状态=已打回
     * <p>
     * 包含按钮：保存，提交，编制说明，报表审批备注，单据流审批历史，货币转换，查看图形，审批意见，调整记录（表单），调整记录（表格）
     * 附件，删除附件，导出，导入，导出下载清单，全部展开，收起全部，刷新，关闭
     */
    INCOMPLETE(new String[]{"btn_save", "btn_commit", "examine_remark", "examine_report", "btn_weavedesc", "btn_currency_convert", "btn_viewchart","btn_approveopinion", "btn_adjustrecord",
            "btn_adjustremark", "btn_attachement", "btn_delattachement", "btn_export_data", "btn_export_template",
            "btn_import_data", "btn_exportdownloadlist", "btn_expandall", "btn_shrinkall", "btn_refresh", "btn_exit"});

    /**
     * Item keys made visible for this status, stored as given without a copy.
     */
    String[] itemArr;

    ReportItemEnum(String[] itemArr) {
        this.itemArr = itemArr;
    }

    /**
     * Compares status with each constant's name, case-sensitively. Anything else, such as "UNREAD"
     * or "OVERDUE", returns UNPREPARED. status must be non-null because status.equals is called on
     * it.
     */
    public static ReportItemEnum getByItemKey(String status) {

        for (ReportItemEnum item : ReportItemEnum.values()) {

            //名称相同
            if (status.equals(item.name())) {
                return item;
            }

            //兼容暂存状态
            if (item.name().equals("TEMPSAVE")) {
                return UNPREPARED;
            }
        }
        return UNPREPARED;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes the list for every
     * later lookup of this status.
     */
    public String[] getItemArr() {
        return itemArr;
    }
}
