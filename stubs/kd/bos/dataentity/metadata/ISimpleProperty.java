// Stand-in for the host platform: ISimpleProperty.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
