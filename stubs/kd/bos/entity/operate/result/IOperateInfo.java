// Stand-in for the host platform: a message of an operation about one record.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
