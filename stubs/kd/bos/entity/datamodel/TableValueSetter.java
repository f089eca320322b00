// Stand-in for the host platform: TableValueSetter.
package kd.bos.entity.datamodel;

public class TableValueSetter {
}
