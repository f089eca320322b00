// Stand-in for the host platform: a property that holds a single value.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
