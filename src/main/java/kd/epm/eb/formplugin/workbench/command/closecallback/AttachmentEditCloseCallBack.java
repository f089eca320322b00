/*
 * Refreshes cell attachment markers after the attachment editing forms close. The command name
 * decides the path. After an upload, it tags the task attachment of the cached current report.
 * Otherwise, data returned by the form refreshes one cell's tag. With no returned data, it looks
 * up the newest cell attachment record of the cached report and clears that cell's tag when the
 * record holds no remark and no attachments. It reads the page cache keys current_report_id and
 * memberskey and returns nothing to the caller.
 */
package kd.epm.eb.formplugin.workbench.command.closecallback;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 单元格附件关闭回调
 */
public class AttachmentEditCloseCallBack extends AbstractReportCommand {

    public AttachmentEditCloseCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        // The upload path needs current_report_id to be a numeric string, since Long.parseLong
        // throws on anything else. It does nothing when the id is empty or no report plugin is
        // available.
        if (this.getCmd().equals("callback_upload_attchement")) {
            String attachmentKey = this.getFormView().getPageCache().get("current_report_id");
            AbstractReportPlugin reportProcessPlugin = this.getReportProcessPlugin();
            if (StringUtils.isNotEmpty(attachmentKey) && reportProcessPlugin != null) {
                String pageMembersKey = reportProcessPlugin.getPageMembersKey();
                this.getReportProcessPlugin().setTaskAttachementTag(Long.parseLong(attachmentKey), pageMembersKey);
            }
        } else {
            ClosedCallBackEvent closedCallBackEvent = this.getClosedCallBackEvent();
            Object backData = closedCallBackEvent.getReturnData();
            if (backData != null) {
                // The returned data must be a Base64 string of a serialized map with the keys
                // memberskey and remark. The cell's tag is refreshed with the flag set to true.
                Map<String, Object> data = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) backData);
                String memberskey = (String) data.get("memberskey");
                String remark = (String) data.get("remark");
                if (!StringUtils.isEmpty(memberskey)) {
                    this.getReportProcessPlugin().refreCellTags(memberskey, remark, true);
                }
            } else {
                // With no returned data, the form is taken to have closed without saving, so the
                // latest stored record is checked instead.
                IPageCache pageCache = this.getFormView().getPageCache();
                String memberskey = pageCache.get("memberskey");
                if (StringUtils.isNotEmpty(memberskey)) {
                    String reportProcessId = pageCache.get("current_report_id");
                    if (StringUtils.isNotEmpty(reportProcessId)) {
                        Long modelId = param.getModelId();
                        QFilter filter = new QFilter("modelid", "=", modelId);
                        filter.and(new QFilter("reportprocess", "=", IDUtils.toLong(reportProcessId)));
                        filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));

                        // The query is sorted by modifytime descending and limited to one row, so
                        // only the most recently changed cell attachment of this model and report
                        // process is looked at.
                        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("queryAttachment", "eb_reportattachment",
                                "memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc", 1);
                        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                            // The filter keeps that row only if its memberskey equals the cached
                            // one, so the list holds at most one record.
                            List<DynamicObject> list = dynamicObjects.stream()
                                    .filter(e -> e.getString("memberskey") != null && e.getString("memberskey").equals(memberskey))
                                    .collect(Collectors.toList());
                            Iterator<DynamicObject> iterator = list.stream().iterator();
                            //只适用一个操作的场景
                            while (iterator.hasNext()) {
                                DynamicObject next = iterator.next();
                                String remark = next.getString("remark");
                                int attachmentcount = next.getInt("attachmentcount");
                                String memberskey1 = next.getString("memberskey");
                                // The tag is cleared with an empty remark and the flag false only
                                // when the record has neither a remark nor any attachments. A
                                // record that still has either keeps its tag.
                                if (StringUtils.isEmpty(remark) && attachmentcount == 0) {
                                    this.getReportProcessPlugin().refreCellTags(memberskey1, "", false);
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

}
