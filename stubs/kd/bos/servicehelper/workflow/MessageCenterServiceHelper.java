// Stand-in for the host platform: MessageCenterServiceHelper.
package kd.bos.servicehelper.workflow;

public class MessageCenterServiceHelper {
}
