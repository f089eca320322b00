/*
 * Answers the save prompt shown before reloading report data. Yes saves under confirm_reload, No
 * discards the edits, and any other answer aborts. The reloaddata custom operation runs only after
 * a successful save or a discard.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.eb.business.workbench.dto.ReportEntryDto;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;

public class ReloadDataConfirmCallBack extends AbstractReportCommand {
    public ReloadDataConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        MessageBoxClosedEvent e = getMessageBoxClosedEvent();
        boolean needRepeatConfirm = false;
        if (e.getResult().equals(MessageBoxResult.Yes)) {
            boolean saveSuccess = getReportProcessHelper().saveReportByRepeatCheckKey("confirm_reload");
            if (!saveSuccess) {
                needRepeatConfirm = true;
            }
        } else if (e.getResult().equals(MessageBoxResult.No)) {
            getReportProcessPlugin().setModified(false);
            // Only the first entry's report process id is used. For page id P1 and process id 7
            // the cleared key is P1#7, and when the list is empty the cache is left alone.
            List<ReportEntryDto> rptEntryDtoList = param.getRptEntryDtoList();
            if (CollectionUtils.isNotEmpty(rptEntryDtoList)) {
                AdjustRecordCacheHelper.clearCache(getFormView().getPageId() + "#" + rptEntryDtoList.get(0).getReportProcessId());
            }
            getReportProcessPlugin().cacheSpreadManager();
        } else {
            needRepeatConfirm = true;
        }
        if (!needRepeatConfirm) {
            // A failed save and Cancel both leave needRepeatConfirm set, so in those cases no
            // reload happens.
            doCustomOperation("reloaddata");
        }
        return null;
    }
}
