// Stand-in for the host platform: IMetadata.
package kd.bos.dataentity.metadata;

public interface IMetadata {
}
