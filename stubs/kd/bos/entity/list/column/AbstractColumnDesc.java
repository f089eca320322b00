// Stand-in for the host platform: AbstractColumnDesc.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
}
