// Stand-in for the host platform: IOperateInfo.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
}
