/*
 * Routes workbench report messages by reflection: dealMsg turns the operation into the name
 * "dealMsgFor_" plus the operation and invokes the matching no-argument method on this instance.
 * Each handler takes its positional arguments from the params list. Most handlers work on the
 * spreadsheet through the parent WorkbenchReportPlugin's report process plugin: they reload tabs,
 * set the modified flag, move the selection, colour cells by version comparison or check results,
 * or relay toolbar clicks. The command parameter built at construction supplies the model and
 * report process ids for check-result colouring. After each message the spread proxy is ended
 * whenever a process plugin exists.
 */
package kd.epm.eb.formplugin.workbench.event.msg;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.versionconstrast.VersionConstrastCheckDto;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.forecast.helper.ForecastHelper;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.IReportMsgEvt;
import kd.epm.eb.formplugin.workbench.event.report.ExamineReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.ReportCommandHelper;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Instances are built per message, so every field is fixed for the life of one dispatch.
 */
public class DispatchReportMsgEvt implements IReportMsgEvt {
    private static final Log log = LogFactory.getLog(DispatchReportMsgEvt.class);
    private final String operation;
    private final IFormView formView;
    private final IFormPlugin parentPlugin;
    private final List<Object> params;

    /**
     * Built once from the form view in the constructor, so dealMsgFor_remarkColor reads the model
     * id and report entries as they stood when the event was created, not when it is dispatched.
     */
    private final CommandParam reportCommandParam;

    public DispatchReportMsgEvt(String operation, IFormView formView, IFormPlugin parentPlugin, List<Object> params) {
        this.operation = operation;
        this.formView = formView;
        this.parentPlugin = parentPlugin;
        this.params = params;
        reportCommandParam = ReportCommandHelper.buildCommandInReport(formView);
    }

    public String getOperation() {
        return operation;
    }

    public IFormView getFormView() {
        return formView;
    }

    public IFormPlugin getParentPlugin() {
        return parentPlugin;
    }

    public List<Object> getParams() {
        return params;
    }

    @Override
    public void dealMsg() {
        Class<?> clazz = getClass();
        // For example, operation "refreshData" resolves to dealMsgFor_refreshData; lookup is by
        // exact name with no parameter types, so a handler taking arguments would never be found.
        String methodName = "dealMsgFor_" + operation;
        // This cast sits outside the try, so a parent that is not a WorkbenchReportPlugin throws
        // before any handler runs and the finally block is skipped.
        WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) getParentPlugin();
        try {
            // The handlers can stay private because the reflective call is made from their own
            // class; an unknown operation only logs NoSuchMethodException.
            Method method = clazz.getDeclaredMethod(methodName);
            method.invoke(this);
        } catch (NoSuchMethodException e) {
            log.error("NoSuchMethodException", e);
        } catch (InvocationTargetException e) {
            // Any exception thrown inside a handler arrives wrapped here and is only logged, so
            // dealMsg does not pass handler failures to its caller.
            log.error("InvocationTargetException", e);
        } catch (IllegalAccessException e) {
            log.error("IllegalAccessException", e);
        } finally {
            // Runs once per message whether the handler ran, was missing or failed, so the spread
            // proxy is closed after every dispatch.
            if (parentPlugin.getReportProcessPlugin() != null) {
                parentPlugin.getReportProcessPlugin().endSpreadProxy();
            }
        }
    }


    private void dealMsgFor_switchFloating() {
        // Expects params[0] to be a String and params[1] a Map; other types fail with
        // ClassCastException, which is logged by dealMsg.
        String data = (String) getParams().get(0);
        Map<String, Object> param = (Map<String, Object>) getParams().get(1);
        ForecastHelper.switchFloating(data, param, formView, parentPlugin);
    }


    private void dealMsgFor_refreshData() {
        WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) getParentPlugin();
        AbstractReportPlugin abstractReportPlugin = parentPlugin.getReportProcessPlugin();
        if (abstractReportPlugin != null) {
            // Reset before the tab reloads so the freshly loaded report starts unmodified; a
            // missing process plugin skips only this step.
            abstractReportPlugin.setModified(false);
        }
        parentPlugin.loadReportTab();
    }

    private void dealMsgFor_refreshVersionConstrast() {
        WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) getParentPlugin();
        new VersionConstrastHelper().versionconstast((AbstractFormPlugin) getParentPlugin(), parentPlugin.getReportProcessPlugin(), true);

    }

    private void dealMsgFor_adjustRecordHasChanged() {
        WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) getParentPlugin();
        // No null check here: without a process plugin this throws, and dealMsg logs it.
        parentPlugin.getReportProcessPlugin().setModified(true);
    }


    private void dealMsgFor_showAdjustRecord() {
        WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) getParentPlugin();
        // The "remarkAdjrecord" remark column is removed first, then all adjustment records are
        // shown with a null third argument.
        parentPlugin.getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
        AdjustRecordHelper.showAllRecords(parentPlugin, parentPlugin.getReportProcessPlugin(), null);
    }

    private void dealMsgFor_switchFloatingVersion() {
        // Copies params[0..3] into the payload of a page-interaction CommandParam whose three
        // leading fields are null; fewer than four params throws IndexOutOfBoundsException.
        VersionConstrastHelper.switchFloating(new kd.epm.eb.common.pageinteraction.CommandParam(null, null, null, new Object[]{getParams().get(0), getParams().get(1), getParams().get(2), getParams().get(3)}), formView, parentPlugin);
    }

    private void dealMsgFor_switchFloatingAdjustRecord() {
        // Same packing as the version variant, but with five params, so params must hold at least
        // five entries.
        AdjustRecordHelper.switchFloating(new kd.epm.eb.common.pageinteraction.CommandParam(null, null, null, new Object[]{getParams().get(0), getParams().get(1), getParams().get(2), getParams().get(3), getParams().get(4)}), formView, parentPlugin);
    }

    private void dealMsgFor_adjustRecordClick() {
        WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) getParentPlugin();
        AbstractReportPlugin abstractReportPlugin = parentPlugin.getReportProcessPlugin();
        int row = Convert.toInt(getParams().get(0));
        int col = Convert.toInt(getParams().get(1));
        // Selects exactly one cell without firing selection events, e.g. params [3, 5] gives
        // CellArea(3, 5, 1, 1); unlike versionConstrastRowClick there is no size or null guard.
        abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row, col, 1, 1), true);
    }

    private void dealMsgFor_removeVersionMark() {
        WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) getParentPlugin();
        AbstractReportPlugin abstractReportPlugin = parentPlugin.getReportProcessPlugin();
        if (abstractReportPlugin != null) {
            abstractReportPlugin.removeVersionMark();
        }
    }

    private void dealMsgFor_clearVersionConstrast() {
        WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) getParentPlugin();
        AbstractReportPlugin abstractReportPlugin = parentPlugin.getReportProcessPlugin();
        if (abstractReportPlugin != null) {
            abstractReportPlugin.clearVersionConstrastResult();
        }
    }

    private void dealMsgFor_remarkVersionConstrastColor() {
        // Silently ignores the message unless the first param is a VersionConstrastCheckDto.
        if (getParams().isEmpty() || !(getParams().get(0) instanceof VersionConstrastCheckDto)) {
            return;
        }
        WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) getParentPlugin();
        // The float-rows custom parameter is cleared before recolouring; with process id 1001 the
        // key is "reportfloatrows1001".
        parentPlugin.getReportProcessPlugin().getView().getFormShowParameter().setCustomParam("reportfloatrows" + parentPlugin.getReportProcessPlugin().getProcessId(), "");
        parentPlugin.getReportProcessPlugin().updateCellColorByVersionConstrast((VersionConstrastCheckDto) getParams().get(0), true);
    }

    private void dealMsgFor_versionConstrastRowClick() {
        // Needs a row and a column in params[0] and params[1]; shorter lists are ignored.
        if (getParams().size() < 2) {
            return;
        }
        WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) getParentPlugin();
        AbstractReportPlugin abstractReportPlugin = parentPlugin.getReportProcessPlugin();
        if (abstractReportPlugin != null) {
            int row = Convert.toInt(getParams().get(0));
            int col = Convert.toInt(getParams().get(1));
            abstractReportPlugin.setSelectionsWithoutNotify(new CellArea(row, col, 1, 1), true);
        }
    }

    private void dealMsgFor_collapseSplRule() {
        // The rule pane is collapsed and the examine-result flag cleared only when the split
        // container exists on this form.
        SplitContainer splRptRule = getFormView().getControl("split_rpt_rule");
        if (splRptRule != null) {
            splRptRule.setCollapse("split_rule", true);
            new ExamineReportClickEvt("", getFormView(), getParentPlugin()).removeExamineResultShowFlag();
        }
    }

    private void dealMsgFor_settingchange() {
        WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) getParentPlugin();
        AbstractReportPlugin abstractReportPlugin = parentPlugin.getReportProcessPlugin();
        // params[0] is a toolbar item key; it is always clicked once here, then follow-up clicks
        // depend on its value.
        String operation = (String) getParams().get(0);
        if (abstractReportPlugin != null) {
            abstractReportPlugin.itemClick(new ItemClickEvent(this, operation, ""));
            // Example: "btn_hiddenallempty" produces three clicks in order: itself, then
            // hide-empty-rows, then hide-empty-columns.
            if (operation.equals("btn_hiddenallempty")) {
                abstractReportPlugin.itemClick(new ItemClickEvent(this, "btn_hideemptyrows", ""));
                abstractReportPlugin.itemClick(new ItemClickEvent(this, "btn_hideemptycols", ""));
            } else if (operation.equals("btn_showallempty")) {
                abstractReportPlugin.itemClick(new ItemClickEvent(this, "btn_showemptyrows", ""));
                abstractReportPlugin.itemClick(new ItemClickEvent(this, "btn_showemptycols", ""));
            } else if (operation.equals("btn_hideemptyrows")) {
                // For hide-empty-rows the same item is clicked a second time, followed by
                // show-empty-columns.
                abstractReportPlugin.itemClick(new ItemClickEvent(this, "btn_hideemptyrows", ""));
                abstractReportPlugin.itemClick(new ItemClickEvent(this, "btn_showemptycols", ""));
            } else if (operation.equals("btn_hideemptycols")) {
                // For hide-empty-columns, the follow-up clicks are the hide-columns and show-rows
                // items.
                abstractReportPlugin.itemClick(new ItemClickEvent(this, "btn_hideemptycols", ""));
                abstractReportPlugin.itemClick(new ItemClickEvent(this, "btn_showemptyrows", ""));
            } else {
                abstractReportPlugin.itemClick(new ItemClickEvent(this, operation, ""));
            }
        }
    }

    /**
     * 重新进行涉及检查结果着色
     */
    private void dealMsgFor_remarkColor() {
        WorkbenchReportPlugin parentPlugin = (WorkbenchReportPlugin) getParentPlugin();
        AbstractReportPlugin abstractReportPlugin = parentPlugin.getReportProcessPlugin();
        List<Object> params = getParams();
        // params[0] is the examine number and params[1] the report id as a String; fewer than two
        // entries ends the handler with only a log line.
        if (CollectionUtils.isEmpty(params) || params.size() < 2) {
            log.info("dealMsgFor_remarkColor params size less 2");
            return;
        }
        if( abstractReportPlugin == null || null == abstractReportPlugin.getSpreadManager()){
            log.info("dealMsgFor_remarkColor abstractReportPlugin or spreadManager is null");
            return;
        }
        if (CollectionUtils.isEmpty( reportCommandParam.getRptEntryDtoList() )){
            log.info("dealMsgFor_remarkColor RptEntryDtoList is empty");
            return;
        }
        String number = (String) params.get(0);
        String reportId = (String) params.get(1);
        Long modelId = reportCommandParam.getModelId();
        // Only the first report entry's process id is used to query check results.
        Long reportProcessId =  reportCommandParam.getRptEntryDtoList().get(0).getReportProcessId();
        // 1、查询检查结果涉及单元格数据，根据选择的检查结果进行过滤
        List<ExamineCheckReportV1> examineCheckReportV1List =
                ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(reportProcessId);
        // With no results the method returns before removeRemarkCol, so existing check colouring
        // stays on the sheet.
        if( examineCheckReportV1List == null || examineCheckReportV1List.isEmpty() ){
            return;
        }
        // A blank number skips all filtering and every result for the process is coloured; the
        // report-id filter applies only when a number is given and the id converts to a non-empty
        // long.
        if( StringUtils.isNotBlank(number)){
            examineCheckReportV1List =
                    examineCheckReportV1List.stream().filter(x -> x.getExamineNumber().equals(number))
                            .collect(Collectors.toList());
            Long reportLongId = IDUtils.toLong( reportId );
            if( IDUtils.isNotEmptyLong( reportLongId )){
                examineCheckReportV1List =
                        examineCheckReportV1List.stream().filter( x -> IDUtils.equals( reportLongId, x.getId() ))
                                .collect(Collectors.toList());
            }
        }
        // 2、根据结果信息获取颜色
        Set<String> examineNumbers = examineCheckReportV1List.stream().map(ExamineCheckReportV1::getExamineNumber).collect(Collectors.toSet());
        Map<String, String> examineSignColor = ExamineServiceImpl.getInstance().getExamineSignColor(examineNumbers,modelId);
        // 3、单元格着色
        abstractReportPlugin.removeRemarkCol();
        abstractReportPlugin.updateCellColorByExamineCheckResult(examineCheckReportV1List,examineSignColor);
    }
}
