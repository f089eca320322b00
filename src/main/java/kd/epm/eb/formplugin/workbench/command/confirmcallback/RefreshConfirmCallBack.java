/*
 * Answers the save prompt shown before refreshing the report. Yes saves under confirm_refresh, No
 * discards the edits, and any other answer aborts. The refresh runs only when the save succeeded
 * or the edits were discarded.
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

public class RefreshConfirmCallBack extends AbstractReportCommand {
    public RefreshConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        MessageBoxClosedEvent e = getMessageBoxClosedEvent();
        boolean needRepeatConfirm = false;
        if (e.getResult().equals(MessageBoxResult.Yes)) {
            boolean saveSuccess = getReportProcessHelper().saveReportByRepeatCheckKey("confirm_refresh");
            if (!saveSuccess) {
                needRepeatConfirm = true;
            }
        } else if (e.getResult().equals(MessageBoxResult.No)) {
            // Discarding clears the modified flag, drops the adjust-record cache keyed by page id
            // and the first entry's report process id, then re-caches the spread manager. With
            // page id P1 and process id 42 the key is P1#42. When the entry list is empty, the
            // cache clear is skipped.
            getReportProcessPlugin().setModified(false);
            List<ReportEntryDto> rptEntryDtoList = param.getRptEntryDtoList();
            if (CollectionUtils.isNotEmpty(rptEntryDtoList)) {
                AdjustRecordCacheHelper.clearCache(getFormView().getPageId() + "#" + rptEntryDtoList.get(0).getReportProcessId());
            }
            getReportProcessPlugin().cacheSpreadManager();
        } else {
            needRepeatConfirm = true;
        }
        if (!needRepeatConfirm) {
            doRefreshOperation();
        }
        return null;
    }
}
