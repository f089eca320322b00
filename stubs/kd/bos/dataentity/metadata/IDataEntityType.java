// Stand-in for the host platform: IDataEntityType.
package kd.bos.dataentity.metadata;

public interface IDataEntityType extends IMetadata {
}
