// Stand-in for the host platform: DataEntityProperty.
package kd.bos.dataentity.metadata.clr;

public class DataEntityProperty implements kd.bos.dataentity.metadata.IDataEntityProperty {
}
