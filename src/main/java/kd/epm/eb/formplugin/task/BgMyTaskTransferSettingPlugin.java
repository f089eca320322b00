/*
 * Backs a dialog that hands budget tasks over to another user or to new supervisors. When the form
 * opens, it decodes the Base64 "taskParam" custom parameter into a map, fills a read-only grid
 * from its "taskTransferList", and shows either the supervisors field or the receiver field
 * depending on "isSupervisorView". Clicking "btnok" decodes the same parameter again. In
 * supervisor mode it then updates the tasks' supervisors; otherwise it saves a transfer record.
 * Either way it sends a notification on a pool thread, returns "success" to the parent and closes.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.task.command.TaskTransferHelper;
import kd.epm.eb.formplugin.task.dto.TaskTransferDto;
import kd.epm.eb.formplugin.utils.CodeRuleUtil;

/**
 * @Description 任务办理转交设置
 */
public class BgMyTaskTransferSettingPlugin extends AbstractFormPlugin {
    /**
     * Key of the task grid on this form, and also of the detail entry collection on the transfer
     * record built in saveTaskTransferLog.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Entity number of the transfer record: used to create the record, to draw its bill number,
     * and as the formId in the message link.
     */
    private static final String TASK_TRANSFER_RECORD = "eb_tasktransfer_record";

    /**
     * Only "btnok" is registered, so click sees no other control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String taskParam = (String) this.getView().getFormShowParameter().getCustomParam("taskParam");
        // The grid is display only; its rows always come from the show parameter, never from user
        // edits.
        this.getView().setEnable(false, new String[]{ENTRY_ENTITY});
        // The map is expected to carry "taskTransferList", "isSupervisorView", "modelId" and
        // "periodId".
        Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(taskParam);
        List<TaskTransferDto> taskTransferList = (List<TaskTransferDto>) paramMap.get("taskTransferList");
        fillEntryEntity(taskTransferList);

        // The cast unboxes the value, so a parameter without "isSupervisorView" fails here with a
        // NullPointerException.
        boolean isSupervisorView = (boolean) paramMap.get("isSupervisorView");
        if (isSupervisorView) {
            this.getView().setVisible(true, new String[]{"supervisors"});
            this.getView().setVisible(false, new String[]{"receiver"});
        } else {
            this.getView().setVisible(false, new String[]{"supervisors"});
            this.getView().setVisible(true, new String[]{"receiver"});
        }
    }

    /**
     * Creates all rows in one batch, then writes six display names into them by position; for
     * example, three DTOs fill rows[0], rows[1] and rows[2]. An empty list creates no rows.
     */
    private void fillEntryEntity(List<TaskTransferDto> taskTransferList) {
        int entryRowCounts = taskTransferList.size();
        int[] rows = this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, entryRowCounts);
        int i = 0;
        for (TaskTransferDto taskTransferDto : taskTransferList) {
            this.getModel().setValue("task_package_name", taskTransferDto.getTaskPackageName(), rows[i]);
            this.getModel().setValue("task_name", taskTransferDto.getTaskName(), rows[i]);
            this.getModel().setValue("task_state_name", taskTransferDto.getTaskStateName(), rows[i]);
            this.getModel().setValue("org_name", taskTransferDto.getOrgName(), rows[i]);
            this.getModel().setValue("template_name", taskTransferDto.getTemplateName(), rows[i]);
            this.getModel().setValue("budget_period_name", taskTransferDto.getPeriodName(), rows[i]);
            i++;
        }
        // The grid is refreshed once, after every row is written, rather than per value.
        this.getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // The parameter is decoded again instead of being kept in a field, so the click works
            // from the same show parameter as afterCreateNewData.
            String taskParam = (String) this.getView().getFormShowParameter().getCustomParam("taskParam");
            Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(taskParam);
            Long modelId = (Long) paramMap.get("modelId");
            Long periodId = (Long) paramMap.get("periodId");
            List<TaskTransferDto> taskTransferList = (List<TaskTransferDto>) paramMap.get("taskTransferList");
            // With nothing to transfer, the click returns silently and the dialog stays open.
            if (CollectionUtils.isEmpty(taskTransferList)) {
                return;
            }
            ILocaleString localeValue = this.getModel().getDataEntity().getLocaleString("transfer_reason");
            // A missing localized reason becomes an empty string, so the message's reason line
            // never shows null.
            String transferReason = localeValue.getLocaleValue() == null ? "" : localeValue.getLocaleValue();

            boolean isSupervisorView = (boolean) paramMap.get("isSupervisorView");
            if (isSupervisorView) {
                DynamicObjectCollection supervisors = this.getModel().getDataEntity().getDynamicObjectCollection("supervisors");
                // With no supervisor chosen, a tip is shown and the dialog stays open; no task is
                // changed.
                if (CollectionUtils.isEmpty(supervisors)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择接收监督人。", "BgTaskTransferSettingPlugin_9", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                // Supervisor ids are read from each multi-select row's base data id.
                List<Long> supervisorIds = supervisors.stream()
                        .map(dynamicObject -> dynamicObject.getLong("fbasedataid.id"))
                        .collect(Collectors.toList());
                //修改任务的监督人
                TaskTransferHelper.updateTaskSupervisor(taskTransferList, supervisorIds);
                //发送消息
                String taskPackageNames = TaskTransferHelper.getTaskPackageNames(taskTransferList);
                String title = ResManager.loadKDString("预算监督任务转交确认", "BgTaskTransferSettingPlugin_8", "epm-eb-formplugin", new Object[0]);
                // The notice goes out on a pool thread, so the dialog closes without waiting for
                // delivery.
                sendMessageWithThreadPool(taskPackageNames, supervisorIds, title, transferReason);
            } else {
                Long receiverId = this.getModel().getDataEntity().getLong("receiver.id");
                // Without a receiver, nothing is saved or sent and the dialog stays open.
                if (IDUtils.isNull(receiverId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择接收用户。",
                            "BgTaskTransferSettingPlugin_1", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                //任务转交日志记录
                Long recordId = saveTaskTransferLog(modelId, periodId, taskTransferList, receiverId, transferReason);
                //发送消息
                EpmThreadPools.CommPools.execute(() -> sendMessage(taskTransferList, receiverId, transferReason, recordId));

            }
            // Reached only after the branch's checks pass; the parent receives "success" as the
            // cue that tasks were transferred.
            this.getView().returnDataToParent("success");
            this.getView().close();
        }
    }


    /**
     * Runs on a pool thread. It sends one message to the receiver alone: a two-line body naming
     * the current user and the task packages, then the reason, with a link to the saved transfer
     * record.
     */
    private void sendMessage(List<TaskTransferDto> taskTransferList, Long receiverId, String transferReason, Long recordId) {
        String taskPackageNames = TaskTransferHelper.getTaskPackageNames(taskTransferList);
        ILocaleString title = new LocaleString();
        title.setLocaleValue(ResManager.loadKDString("预算编制任务转交确认", "BgTaskTransferSettingPlugin_2", "epm-eb-formplugin", new Object[0]));
        StringBuilder msgContent = new StringBuilder();
        msgContent.append(ResManager.loadResFormat("%1将%2的任务转交给你", "BgMyTaskTransferSettingPlugin_1", "epm-eb-formplugin",
                RequestContext.get().getUserName(), taskPackageNames)).append("\n");
        msgContent.append(ResManager.loadResFormat("转交原因：%1", "BgMyTaskTransferSettingPlugin_2", "epm-eb-formplugin", transferReason));
        ILocaleString content = new LocaleString();
        content.setLocaleValue(msgContent.toString());
        ILocaleString tag = new LocaleString();
        tag.setLocaleValue(ResManager.loadKDString("任务转交", "BgTaskTransferSettingPlugin_4", "epm-eb-formplugin", new Object[0]));

        // The recipient list always holds exactly the one receiver.
        List<Long> userIds = new ArrayList<>(1);
        userIds.add(receiverId);
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(title);
        messageInfo.setMessageContent(content);
        messageInfo.setUserIds(userIds);
        messageInfo.setSenderId(UserUtils.getUserId());
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setMessageTag(tag);
        // The link is the domain context URL followed by "/?formId=eb_tasktransfer_record&pkId="
        // and the record id, which opens the saved record.
        messageInfo.setContentUrl(UrlService.getDomainContextUrl() + "/?formId=" + TASK_TRANSFER_RECORD + "&pkId=" + recordId);
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Builds one header with a code-rule bill number, status "A", model, period, the receiver as
     * executor, the current user as transferrer, the reason and the current time. It adds one
     * detail row per DTO, then saves and returns the new id.
     */
    private Long saveTaskTransferLog(Long modelId, Long periodId, List<TaskTransferDto> taskTransferList,
                                     Long receiverId, String transferReason) {
        DynamicObject taskTransferRecord = BusinessDataServiceHelper.newDynamicObject(TASK_TRANSFER_RECORD);
        // The bill number comes from the code rule of the record entity; the second argument is
        // passed as null.
        taskTransferRecord.set("billno", CodeRuleUtil.getCodeRuleNumber(TASK_TRANSFER_RECORD, null));
        taskTransferRecord.set("billstatus", "A");

        taskTransferRecord.set("model", modelId);
        taskTransferRecord.set("period", periodId);
        taskTransferRecord.set("executor", receiverId);
        taskTransferRecord.set("transfer_user", UserUtils.getUserId());
        taskTransferRecord.set("transfer_reason", transferReason);
        taskTransferRecord.set("transfer_date", new Date());
        //明细
        DynamicObjectCollection transferDetailColl = taskTransferRecord.getDynamicObjectCollection(ENTRY_ENTITY);
        // Detail rows are numbered in list order from 1, so three tasks get seq 1, 2 and 3.
        int seq = 1;
        for (TaskTransferDto taskTransferDto : taskTransferList) {
            DynamicObject transferDetail = transferDetailColl.addNew();
            transferDetail.set("seq", seq++);
            transferDetail.set("task_package", taskTransferDto.getTaskPackageId());
            transferDetail.set("task", taskTransferDto.getTaskId());
            transferDetail.set("taskstate", taskTransferDto.getTaskStateCode());
            transferDetail.set("entity", taskTransferDto.getOrgId());
            transferDetail.set("template", taskTransferDto.getTemplateId());
            transferDetail.set("start_date", taskTransferDto.getStartData());
            transferDetail.set("end_date", taskTransferDto.getEndDate());
        }
        // Stays 0 unless the save returns exactly one object, so a null or differently sized
        // result yields 0.
        Long recordId = 0L;
        Object[] saveResult = SaveServiceHelper.save(new DynamicObject[]{taskTransferRecord});
        if (saveResult != null && saveResult.length == 1) {
            DynamicObject dynamicObject = (DynamicObject) saveResult[0];
            recordId = dynamicObject.getLong("id");
        }
        return recordId;
    }

    /**
     * Returns at once; TaskTransferHelper.sendMessage builds and delivers the supervisor notice on
     * the common pool.
     */
    public void sendMessageWithThreadPool(String taskPackageNames, List<Long> receiverIds, String msgTitle, String transferReason) {
        EpmThreadPools.CommPools.execute(() -> TaskTransferHelper.sendMessage(taskPackageNames, receiverIds, msgTitle, transferReason));
    }
}
