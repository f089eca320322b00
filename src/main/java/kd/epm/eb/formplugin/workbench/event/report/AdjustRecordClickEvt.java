/*
 * Handles the adjustment-record command on a report. If the first report entry of the command is
 * of task process type, its task package id goes into the page cache under "current_taskp" before
 * AdjustRecordHelper opens the page in ADJRECORD mode for the parent and report process plugins. A
 * null or empty entry list skips only the cache write: the page still opens, and no result map is
 * returned.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordHelper;
import kd.epm.eb.formplugin.adjustrecord.AdjustRecordPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @title 调整记录
 */
public class AdjustRecordClickEvt extends AbstractReportClickEvt{
    public AdjustRecordClickEvt(String cmd, IFormView view, IFormPlugin parentPlugin) {
        super(cmd, view, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        if (CollectionUtils.isNotEmpty(param.getRptEntryDtoList())) {
            ReportEntryDto reportEntryDto = param.getRptEntryDtoList().get(0);
            if (ProcessTypeEnum.TASK == reportEntryDto.getProcessType()) {
                getFormView().getPageCache().put("current_taskp", String.valueOf(reportEntryDto.getTaskPkgId()));
            }
        }
        // Requires the parent plugin to be an AbstractFormPlugin, since it is cast without a
        // check.
        AdjustRecordHelper.adjudtRecord((AbstractFormPlugin) getParentPlugin(),
                getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJRECORD.getCode(), false);
        return null;
    }
}
