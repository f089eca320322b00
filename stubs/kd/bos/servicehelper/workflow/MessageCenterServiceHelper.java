// Stand-in for the host platform: the message centre (sendMessage waits for the workflow's MessageInfo).
package kd.bos.servicehelper.workflow;

public class MessageCenterServiceHelper {
}
