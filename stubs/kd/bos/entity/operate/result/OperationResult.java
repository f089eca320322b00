// Stand-in for the host platform: OperationResult.
package kd.bos.entity.operate.result;

public class OperationResult {
}
