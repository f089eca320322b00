package kd.epm.eb.task.notice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.eb.common.enums.adminmode.PurposeTypeEnum;
import kd.epm.eb.common.utils.UserUtils;

/**
 * The notices of announcements (eb_announcement_notice: announcement, appid, purpose, sendtime,
 * status "1" sent, "0" waiting). An announcement to push to the message centre (pushmessagecenter)
 * goes, when sent, to every enabled user (bos_user) as a message with its title and content.
 */
public class ScheduleHelper {

    static final String NOTICE = "eb_announcement_notice";

    /**
     * Creates the notice of a saved announcement for the application: at once (sent now), or to be
     * sent at the time given (now when none).
     */
    public static void createNotice(DynamicObject announcement, long announcementId, String appId, boolean immediately,
                                    PurposeTypeEnum purpose, Date sendTime) {
        Date time = sendTime == null ? TimeServiceHelper.now() : sendTime;
        DynamicObject notice = BusinessDataServiceHelper.newDynamicObject(NOTICE);
        notice.set("announcement", announcementId);
        notice.set("appid", appId);
        notice.set("purpose", purpose == null ? null : purpose.getValue());
        notice.set("sendtime", time);
        notice.set("status", immediately ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[]{notice});
        if (immediately && announcement.getBoolean("pushmessagecenter")) {
            List<Long> userIds = new ArrayList<>();
            for (DynamicObject user : QueryServiceHelper.query("bos_user", "id", new QFilter("enable", "!=", "0").toArray())) {
                userIds.add(user.getLong("id"));
            }
            MessageInfo message = new MessageInfo();
            message.setUserIds(userIds);
            message.setSenderId(UserUtils.getUserId());
            message.setMessageTitle(new LocaleString(String.valueOf(announcement.get("title"))));
            message.setMessageContent(new LocaleString(String.valueOf(announcement.get("content"))));
            message.setEntityNumber(announcement.getDataEntityType().getName());
            message.setSendTime(time);
            MessageCenterServiceHelper.sendMessage(message);
        }
    }
}
