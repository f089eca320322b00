// Stand-in for the host platform: runs operations on data (executeOperate waits for OperationResult).
package kd.bos.servicehelper.operation;

public class OperationServiceHelper {
}
