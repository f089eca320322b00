// Stand-in for the host platform: ICollectionProperty.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
}
