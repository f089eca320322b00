// Stand-in for the host platform: DynamicTextColumnDesc.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends AbstractColumnDesc {
}
