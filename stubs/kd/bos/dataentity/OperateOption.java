// Stand-in for the host platform: OperateOption.
package kd.bos.dataentity;

public class OperateOption {
}
