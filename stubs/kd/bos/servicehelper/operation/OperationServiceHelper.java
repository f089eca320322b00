// Stand-in for the host platform: OperationServiceHelper.
package kd.bos.servicehelper.operation;

public class OperationServiceHelper {
}
