/*
 * Exports a version comparison for the report rows selected in the workbench list by handing their
 * report process ids to VersionConstrastExportHelper.
 */
package kd.epm.eb.formplugin.workbench.event.main;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.versionconstrast.VersionConstrastExportHelper;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;

public class VersionConstrastExportEvt extends AbstractReportClickEvt {

    public VersionConstrastExportEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        // The parent plugin must be an AbstractFormPlugin, because its view is used for the tip
        // and the plugin itself is passed to the export call; any other type fails the cast.
        AbstractFormPlugin parentPlugin = (AbstractFormPlugin) this.getParentPlugin();
        List<ReportEntryDto> rptEntryDtoList = param.getRptEntryDtoList();

        // Ids that IDUtils treats as empty are dropped, so rows without a report process never
        // reach the export.
        List<Long> reportIds = rptEntryDtoList.stream().map(ReportEntryDto::getReportProcessId).filter(l -> IDUtils.isNotEmptyLong(l)).collect(Collectors.toList());

        // If no ids are left, a tip asks the user to select rows and the export is skipped.
        if (reportIds.isEmpty()) {
            parentPlugin.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的行。", "VersionConstrastExportHelper_6", "epm-eb-formplugin"));
            return null;
        }

        new VersionConstrastExportHelper("0", true, false, param.getOrgViewId()).export(parentPlugin, reportIds);
        return null;
    }
}
