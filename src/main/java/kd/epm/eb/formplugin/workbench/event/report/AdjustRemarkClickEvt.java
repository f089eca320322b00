/*
 * Handles the adjustment-remark command on a report. It shares the flow of the adjustment-record
 * command and differs only in the ADJREMARK page mode. When the first report entry is a task
 * process, its task package id is cached under "current_taskp" first. With a null or empty entry
 * list, the helper is still called without that cache entry, and null is returned.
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
 * @title 调整说明
 */
public class AdjustRemarkClickEvt extends AbstractReportClickEvt{

    public AdjustRemarkClickEvt(String cmd, IFormView view, IFormPlugin parentPlugin) {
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
        // The parent plugin is cast to AbstractFormPlugin unchecked, so a parent of another type
        // cannot run this command.
        AdjustRecordHelper.adjudtRecord((AbstractFormPlugin) getParentPlugin(),
                getReportProcessPlugin(), AdjustRecordPlugin.PageModel.ADJREMARK.getCode(), false);
        return null;
    }
}
