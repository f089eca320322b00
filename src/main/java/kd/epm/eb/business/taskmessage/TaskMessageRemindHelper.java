package kd.epm.eb.business.taskmessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.taskmessage.TaskMessageInfo;

/**
 * Reminders to the executors of tasks: sent at once through the message center, or kept as
 * records (eb_taskmessage_record: model, message, sender, receiver, receivedate) that the
 * reminder task sends at their hour.
 */
public class TaskMessageRemindHelper {

    private TaskMessageRemindHelper() {
    }

    /** Sends each message to its receiver. */
    public static void sendMessage(List<TaskMessageInfo> messages) {
        for (TaskMessageInfo message : messages) {
            MessageInfo info = new MessageInfo();
            info.setMessageContent(message.getMessageContent());
            info.setUserIds(new ArrayList<>(Collections.singletonList(message.getReceiverId())));
            info.setSenderId(message.getSenderId());
            info.setTitle(ResManager.loadKDString("消息提醒", "BgTaskPersonRemindNewPlugin_4", "epm-eb-formplugin"));
            info.setType("message");
            info.setEntityNumber("eb_task_msg_reminder");
            info.setPubaccNumber("systempubacc");
            MessageCenterServiceHelper.sendMessage(info);
        }
    }

    /** Keeps the messages to be sent at the time (its hour). */
    public static void storeMessageRemindRecord(Long modelId, Date time, List<TaskMessageInfo> messages) {
        List<DynamicObject> records = new ArrayList<>(messages.size());
        for (TaskMessageInfo message : messages) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_taskmessage_record");
            record.set("model", modelId);
            record.set("message", message.getMessageContent());
            record.set("sender", message.getSenderId());
            record.set("receiver", message.getReceiverId());
            record.set("receivedate", time);
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
