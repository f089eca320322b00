/*
 * Deletes attachments once the user answers Yes to a delete confirmation; any other answer does
 * nothing. The command id picks the scope. A report-level delete removes the template attachment
 * for the current page members. A cell-level delete removes the cell attachments whose member keys
 * were cached by the context menu, then resets tags on the cached cell ranges. Either way the user
 * is told "nothing to delete" when the returned count is zero, or that deletion succeeded
 * otherwise.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.ReportCommandEnum;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;

public class DelAttachmentConfirmCallBack extends AbstractReportCommand {
    public DelAttachmentConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        MessageBoxClosedEvent messageBoxClosedEvent = getMessageBoxClosedEvent();
        if (!messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            return null;
        }
        // A command id that matches neither enum value falls through and returns without any
        // action.
        if (getCmd().equals(ReportCommandEnum.DEL_REPORT_ATTACHE_CONFIRM.getCmd())) {
            int count = delTaskProAttachment();
            if (count == 0) {
                getFormView().showMessage(ResManager.loadKDString("没有要删除内容。", "BgTaskExecutePlugin_70", "epm-eb-formplugin", new Object[0]));
            } else {
                getFormView().showMessage(ResManager.loadKDString("删除成功。", "BgTaskExecutePlugin_71", "epm-eb-formplugin", new Object[0]));
            }
        } else if (getCmd().equals(ReportCommandEnum.DEL_CELL_ATTACHE_CONFIRM.getCmd())) {
            String membersKey = getFormView().getPageCache().get("ContextMenuItems_Del_CellAttachement");
            // Both cached values are JSON arrays. If the member-key entry is empty, no message is
            // shown and the range entry is not read.
            if (!StringUtils.isEmpty(membersKey)) {
                List<String> membersKeyList = (List) SerializationUtils.fromJsonString(membersKey, ArrayList.class);
                int count = batchDelCellAttachement(membersKeyList);
                if (count == 0) {
                    getFormView().showMessage(ResManager.loadKDString("没有要删除内容。", "BgTaskExecutePlugin_70", "epm-eb-formplugin", new Object[0]));
                } else {
                    getFormView().showMessage(ResManager.loadKDString("删除成功。", "BgTaskExecutePlugin_71", "epm-eb-formplugin", new Object[0]));
                }
                // The member-key entry is cleared after use whatever the count was. Cell tags are
                // reset only when the cached range list is non-empty.
                getFormView().getPageCache().remove("ContextMenuItems_Del_CellAttachement");
                String rangeStr = getFormView().getPageCache().get("ContextMenuItems_Del_CellAttachement_Range");
                if (StringUtils.isNotEmpty(rangeStr)) {
                    List<Map<String, String>> rangeList = (List) SerializationUtils.fromJsonString(rangeStr, ArrayList.class);
                    if (CollectionUtils.isNotEmpty(rangeList)) {
                        this.getReportProcessPlugin().resetCellTags(rangeList);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns 0 for an empty key list without calling the plugin. Otherwise it returns the count
     * from the report plugin's batch delete of CELL-type attachments.
     */
    private int batchDelCellAttachement(List<String> membersKeyList) {
        if (CollectionUtils.isEmpty(membersKeyList)) {
            return 0;
        }
        int count = this.getReportProcessPlugin().batchDeleteAttchement(membersKeyList, AttachementTypeEnum.CELL.getValue());
        return count;
    }

    /**
     * Deletes TEMPLATE-type attachments for the report plugin's current page-members key. Returns
     * 0 when no current_report_id is cached or no report plugin is available. The cached id is
     * parsed as a long, and the task attachment tag is updated only when something was actually
     * deleted.
     */
    private int delTaskProAttachment() {
        String attachmentKey = getFormView().getPageCache().get("current_report_id");
        if (StringUtils.isNotEmpty(attachmentKey)) {
            AbstractReportPlugin reportProcessPlugin = getReportProcessPlugin();
            if (reportProcessPlugin == null) {
                return 0;
            }
            String pageMembersKey = reportProcessPlugin.getPageMembersKey();
            int count = reportProcessPlugin.doDeleteAttchement(pageMembersKey, AttachementTypeEnum.TEMPLATE.getValue());
            if (count != 0) {
                reportProcessPlugin.setTaskAttachementTag(Long.parseLong(attachmentKey), pageMembersKey);
            }
            return count;
        }
        return 0;
    }
}
