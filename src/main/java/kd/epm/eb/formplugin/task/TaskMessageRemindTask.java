/*
 * A scheduled job that sends the stored task reminder messages due in the current hour. It loads
 * the reminder records whose receive time equals the start of the hour and copies sender, receiver
 * and content into message objects. It then passes them in one batch to the reminder helper.
 */
package kd.epm.eb.formplugin.task;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.taskmessage.TaskMessageRemindHelper;
import kd.epm.eb.common.taskmessage.TaskMessageInfo;

/**
 * 预算编制-任务消息定时提醒任务
 **/
public class TaskMessageRemindTask extends AbstractTask {

	private static final Log log = LogFactory.getLog(TaskMessageRemindTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

		// Minutes, seconds and nanos are cut off, e.g. a run at 14:37:52 looks for receivedate
		// 14:00:00 exactly, so a record timed off the hour never matches.
		LocalDateTime localDateTime = LocalDateTime.now().withMinute(0).withSecond(0).withNano(0);
		DynamicObject[] records = BusinessDataServiceHelper.load("eb_taskmessage_record", "message,receiver,receivedate,sender", new QFilter("receivedate", "=", localDateTime).toArray());
		// With nothing due the job logs and returns without calling the sender.
		if (records == null || records.length == 0) {
			log.info("message record is empty.");
			return;
		}
		log.info("before message. records length:" + records.length);
		List<TaskMessageInfo> messageInfoList = new ArrayList<>(10);
		for (DynamicObject record : records) {
			// Each record becomes one message with a single receiver.
			TaskMessageInfo taskMessageInfo = new TaskMessageInfo();
			taskMessageInfo.setSenderId(record.getLong("sender.id"));
			taskMessageInfo.setReceiverId(record.getLong("receiver.id"));
			taskMessageInfo.setMessageContent(record.getLocaleString("message"));
			messageInfoList.add(taskMessageInfo);
		}
		TaskMessageRemindHelper.sendMessage(messageInfoList);
		log.info("after message.");
	}
}
