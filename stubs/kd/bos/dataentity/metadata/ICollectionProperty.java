// Stand-in for the host platform: a property that holds a collection of data entities (entry rows).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
}
