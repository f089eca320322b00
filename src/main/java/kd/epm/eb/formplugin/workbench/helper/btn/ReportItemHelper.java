/*
 * Sets which toolbar buttons of the report workbench are visible and enabled for the current
 * report. handleItemByReportStatus is the single entry point and applies its steps in a fixed
 * order, each able to override the one before. It starts from a baseline driven by annotations on
 * WorkbenchItemKeyReport's static fields, then applies the ReportItemEnum set for the status, and
 * then the template-type, description, attachment, approval-adjust and read-only rules. Status,
 * template and lock values come from the view's page cache, while ids and read-only flags come
 * from a WorkbenchReportProcessHelper built around the plugin.
 */
package kd.epm.eb.formplugin.workbench.helper.btn;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.RejectStatus;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.workbench.WorkbenchItemKeyReport;
import kd.epm.eb.common.workbench.annotation.ShowItemAnnotation;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 不同状态下，页面按钮和按钮菜单项的显示与隐藏 辅助类
 *
 */
public class ReportItemHelper {

    private static final Log log = LogFactory.getLog(ReportItemHelper.class);
    /**
     * Status label keys. All of them are hidden first, and then only "status" plus the cached
     * status code is shown.
     */
    private static final String[] statusList = {"status0", "status7", "status3", "status5", "status9", "status11", "status99"};

    /**
     * Holder class giving a lazily created single instance.
     */
    private static class InnerClass {
        private static final ReportItemHelper instance = new ReportItemHelper();
    }

    public static ReportItemHelper getInstance() {
        return ReportItemHelper.InnerClass.instance;
    }

    private ReportItemHelper() {

    }

    /**
     * Both arguments are required; if either is null the method returns without changing any
     * visibility.
     */
    public void handleItemByReportStatus(IFormView formView, WorkbenchReportPlugin plugin) {
        if (formView == null || plugin == null) {
            return;
        }
        IPageCache pageCache = formView.getPageCache();

        // Each static field of WorkbenchItemKeyReport is read as an item key and must hold a
        // String. Only fields marked ShowItemAnnotation("always") stay visible in the baseline;
        // all others are hidden.
        Class<WorkbenchItemKeyReport> clazz = WorkbenchItemKeyReport.class;
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            if ((field.getModifiers() & Modifier.STATIC) != 0) {
                try {
                    String itemKey = (String) field.get(null);
                    if (field.isAnnotationPresent(ShowItemAnnotation.class) && field.getAnnotation(ShowItemAnnotation.class).value().equals("always")) {
                        formView.setVisible(true, itemKey);
                    } else {
                        formView.setVisible(false, itemKey);
                    }
                } catch (IllegalAccessException e) {
                    // An inaccessible field is only logged, so that key keeps whatever visibility
                    // it had before.
                    log.error("getDeclaredFields {}", e.getMessage());
                }
            }
        }

        //先全部隐藏掉
        for (String s : statusList) {
            formView.setVisible(false, s);
        }
        //报表交互 状态翻译
        String reportProcessStatus = pageCache.get("current_report_status");

        formView.setVisible(true, "showsetting");
        //当前展示得状态
        String statusKey = "status" + reportProcessStatus;

        formView.setVisible(true, statusKey);
        //填报交互 报表状态翻译，未识别的状态按未编制处理
        BgTaskStateEnum taskStateEnum = BgTaskStateEnum.getEnumByNumber(reportProcessStatus);
        if(taskStateEnum==null){taskStateEnum= BgTaskStateEnum.UNPREPARED;}
        ReportItemEnum reportItem = ReportItemEnum.getByItemKey(taskStateEnum.name());
        formView.setVisible(true, reportItem.getItemArr());

        //展开|收起全部
        processExpandBtn(pageCache, formView);
        WorkbenchReportProcessHelper reportProcessHelper = new WorkbenchReportProcessHelper(plugin);

        //编制说明处理
        processWeaveDescBtn(pageCache, formView);

        Long approveBillId = reportProcessHelper.getApproveBillId();
        Long modelId = reportProcessHelper.getModelId();
        Long reportProcessId = reportProcessHelper.getReportProcessId();

        //删除附件处理
        processDelAttachmentBtn(formView, reportProcessHelper);

        //调整窗口处理
        processAdjustBtn(formView, reportProcessStatus, reportProcessHelper, approveBillId, modelId, reportProcessId);

        //只读报表处理
        processReadOnlyReport(formView, reportProcessHelper);
    }


    /**
     * 调整窗口处理
     *
     * @param formView
     * @param reportProcessStatus
     * @param reportProcessHelper
     * @param approveBillId
     * @param modelId
     * @param reportProcessId
     */
    private void processAdjustBtn(IFormView formView, String reportProcessStatus,
                                  WorkbenchReportProcessHelper reportProcessHelper, Long approveBillId, Long modelId, Long reportProcessId) {
        ApproveBillInfo approveBillInfo = reportProcessHelper.getApproveBillInfo();
        //是否开启审批调整模式
        boolean approveAdjust = CommonUtils.approveAdjust(modelId);
        // In approval-adjust mode the save and both adjust buttons start visible, with the record
        // button enabled. The status then decides whether save and the adjust remark can be used.
        if (approveAdjust) {
            formView.setVisible(true, "btn_save", "btn_adjustremark", "btn_adjustrecord");
            formView.setEnable(true, "btn_adjustrecord");
            if (Arrays.asList(BgTaskStateEnum.UNDERWAY.getNumber(),
                            BgTaskStateEnum.INCOMPLETE.getNumber())
                    .contains(reportProcessStatus)) {
                // For TASK-type processes in UNDERWAY or INCOMPLETE, only the adjust record can be
                // used; saving and adding a remark are disabled.
                if (ProcessTypeEnum.TASK.getNumber().equals(formView.getPageCache().get("current_processtype"))) {
                    formView.setEnable(false, "btn_save", "btn_adjustremark");
                    formView.setEnable(true, "btn_adjustrecord");
                } else {
                    RejectStatus processRejectStatus;
                    // With bill info at hand, the reject status is computed from it, and a null
                    // result becomes a default RejectStatus. Otherwise only the bill id is passed.
                    if (approveBillInfo != null) {
                        processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId, approveBillInfo);
                        if (processRejectStatus == null) {
                            processRejectStatus = new RejectStatus();
                        }
                    } else {
                        processRejectStatus = ApproveUtils.getInstance().getProcessRejectStatus(reportProcessId, approveBillId);
                    }

                    if (processRejectStatus.getCanAdjust()) {
                        // The report counts as locked when the cached "reoportIsLock" value is
                        // present and is anything other than "false"; a locked report cannot be
                        // saved even when adjusting is allowed.
                        if (formView.getPageCache().get("reoportIsLock") != null && !"false".equals(formView.getPageCache().get("reoportIsLock"))) {
                            //是否已锁定
                            formView.setEnable(false, "btn_save", "btn_adjustremark");
                        } else {
                            formView.setEnable(true, "btn_save", "btn_adjustremark");
                        }
                    } else {
                        // When adjusting is not allowed, only UNDERWAY disables save and remark.
                        // INCOMPLETE keeps the enable state it already had.
                        if (BgTaskStateEnum.UNDERWAY.getNumber().equals(reportProcessStatus)) {
                            formView.setEnable(false, "btn_save", "btn_adjustremark");
                        }

                    }
                }
            } else if (Arrays.asList(BgTaskStateEnum.UNPREPARED.getNumber(), BgTaskStateEnum.TEMPSAVE.getNumber()).contains(reportProcessStatus)) {
                formView.setEnable(true, "btn_save");
                formView.setEnable(false, "btn_adjustremark");
            } else if (Arrays.asList(BgTaskStateEnum.UNREAD.getNumber(), BgTaskStateEnum.OVERDUE.getNumber(), BgTaskStateEnum.COMPLETED.getNumber()).contains(reportProcessStatus)) {
                formView.setVisible(false, "btn_save", "btn_adjustremark", "btn_adjustrecord");
            }
        } else {
            //审批调整未开启
            formView.setVisible(false, "btn_adjustremark", "btn_adjustrecord");
        }
    }

    /**
     * 删除附件处理
     *
     * @param formView
     * @param reportProcessHelper
     */
    private void processDelAttachmentBtn(IFormView formView, WorkbenchReportProcessHelper reportProcessHelper) {
        Boolean readonly = reportProcessHelper.isReportReadOnly();
        Long approveBillId = reportProcessHelper.getApproveBillId();
        Long modelId = reportProcessHelper.getModelId();
        Long reportProcessId = reportProcessHelper.getReportProcessId();
        String processStatus = reportProcessHelper.getReportProcessStatus();
        // Applies to UNDERWAY, COMPLETED or read-only reports. Delete-attachment stays visible
        // only when the report is UNDERWAY and ApproveAdjustUtils allows adjusting for this model,
        // process and bill.
        if (StringUtils.equals(processStatus, BgTaskStateEnum.UNDERWAY.getNumber())
                || StringUtils.equals(processStatus, BgTaskStateEnum.COMPLETED.getNumber())
                || Boolean.TRUE.equals(readonly)) {
            if (StringUtils.equals(processStatus, BgTaskStateEnum.UNDERWAY.getNumber()) && ApproveAdjustUtils.getInstance().approveAdjust(modelId, reportProcessId, formView, approveBillId)) {
                formView.setVisible(true, "btn_delattachement");
            } else {
                formView.setVisible(false, "btn_delattachement");
            }
        }
        AbstractReportPlugin reportProcessPlugin = reportProcessHelper.getFormPlugin().getReportProcessPlugin();
        // Both attachment buttons are then shown when the report can be edited or a template
        // attachment exists for the current model, process and page members; otherwise they are
        // hidden.
        formView.setVisible(reportProcessHelper.isReportCanEdit()||reportProcessPlugin.getAttachementPk(reportProcessPlugin.getModelId(),reportProcessPlugin.getProcessId(),reportProcessPlugin.getPageMembersKey(),AttachementTypeEnum.TEMPLATE.getValue())!=null, "btn_delattachement","btn_attachement");

    }

    /**
     * 编制说明处理
     *
     * @param pageCache
     * @param formView
     */
    private void processWeaveDescBtn(IPageCache pageCache, IFormView formView) {
        boolean exist = false;
        String templateId = pageCache.get("current_rpt");
        if (StringUtils.isNotEmpty(templateId)) {
            // The description button appears only when an eb_weavedescentity record references the
            // current template id; without a cached template it stays hidden.
            exist = QueryServiceHelper.exists("eb_weavedescentity", new QFilter[]{new QFilter("template", "=", IDUtils.toLong(templateId))});
        }
        formView.setVisible(exist, "btn_weavedesc");
    }

    /**
     * 只读报表处理
     *
     * @param formView
     * @param reportProcessHelper
     */
    private void processReadOnlyReport(IFormView formView, WorkbenchReportProcessHelper reportProcessHelper) {
        // Either read-only flag hides save, adjust remark, import and currency conversion. Commit
        // is hidden only for isReportReadOnly, not for isRptReadonly.
        if (reportProcessHelper.isReportReadOnly() || reportProcessHelper.isRptReadonly()) {
            formView.setVisible(false, "btn_save", "btn_adjustremark", "btn_import_data", "btn_currency_convert");
            if (reportProcessHelper.isReportReadOnly()) {
                formView.setVisible(false, "btn_commit");
            }
        }
    }

    /**
     * 展开|收起按钮处理
     *
     * @param pageCache
     * @param formView
     */
    private void processExpandBtn(IPageCache pageCache, IFormView formView) {
        String rpt_type = pageCache.get("current_rpt_type");
        // Expand and collapse are shown only for dynamic templates; a missing type in the cache
        // hides them.
        formView.setVisible(BgTemplateTypeEnum.DYNAMIC.getNumber().equals(rpt_type), "btn_expandall", "btn_shrinkall");
    }

}
