/*
 * A scheduled job that sends one message straight to the message center from its parameters. The
 * job map holds the receiver id set and the message content, both Base64-serialized, and an
 * optional sender id. Title, type, entity and public account are fixed. The sender falls back to
 * the user running the job.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;

/**
 * 消息定时任务:发送即送达方式
 */
public class MessageCalTaskNew extends AbstractTask {

    /**
     * Keys into the job parameter map.
     */
    private static final String EXECUTORID = "executorid";
    private static final String SENDID = "sendid";
    private static final String MESSAGE = "message";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //参数
        MessageInfo messageInfo = new MessageInfo();
        String executorid = (String) map.get(EXECUTORID);
        ArrayList<Long> receiver = new ArrayList<>(16);
        if(StringUtils.isNotEmpty(executorid)){
            // Receivers arrive as a serialized set of id strings, each parsed to a Long; without
            // this param the receiver list stays empty.
            Set<String> receiversList = (Set<String>)SerializationUtils.deSerializeFromBase64(executorid);
            receiversList.forEach(e->receiver.add(Long.valueOf(e)));
        }
        String sendId = (String) map.get(SENDID);

        //发送消息
        messageInfo.setMessageContent((ILocaleString) SerializationUtils.deSerializeFromBase64((String) map.get(MESSAGE)));
        messageInfo.setUserIds(receiver);
        // An empty sender id falls back to the user running the job.
        if(StringUtils.isNotEmpty(sendId)){
            messageInfo.setSenderId(Long.valueOf(sendId));
        }else {
            messageInfo.setSenderId(UserUtils.getUserId());
        }
        messageInfo.setTitle(ResManager.loadKDString("消息提醒", "BgTaskPersonRemindNewPlugin_4", "epm-eb-formplugin"));
        messageInfo.setType("message");
        messageInfo.setEntityNumber("eb_task_msg_reminder");
        messageInfo.setPubaccNumber("systempubacc");

        //发送
        MessageCenterServiceHelper.sendMessage(messageInfo);

    }


}
