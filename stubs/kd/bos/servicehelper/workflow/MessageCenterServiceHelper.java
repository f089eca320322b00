// Stand-in for the host platform: the message centre: a sent message is noted for the launcher to print.
package kd.bos.servicehelper.workflow;

import kd.bos.launcher.DataStore;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static void sendMessage(MessageInfo message) {
        DataStore.done("sent: " + message);
    }
}
