/*
 * Opens the version comparison for the current report. When the first report entry in the
 * parameter is a task-type process, its task package id is stored in page cache "current_taskp"
 * first. The helper is then called with the parent plugin and the report process plugin.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastHelper;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

import org.apache.commons.collections4.CollectionUtils;

public class VersionConstrastClickEvt extends AbstractReportClickEvt {

    public VersionConstrastClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {

        if(CollectionUtils.isNotEmpty(param.getRptEntryDtoList())){
            // Only the first report entry is considered; an empty or null list skips the cache
            // update but still opens the comparison.
            ReportEntryDto reportEntryDto = param.getRptEntryDtoList().get(0);

            if(ProcessTypeEnum.TASK == reportEntryDto.getProcessType()){
                this.getFormView().getPageCache().put("current_taskp", String.valueOf(reportEntryDto.getTaskPkgId()));


            }
        }

        //逻辑处理
        getVerisionConstrastHelper().versionconstast((AbstractFormPlugin) this.getParentPlugin(), this.getReportProcessPlugin());

        return null;
    }

    /**
     * A new helper is created on each call, so no state carries over between invocations.
     */
    public static VersionConstrastHelper getVerisionConstrastHelper() {

        return new VersionConstrastHelper();
    }
}
