// Stand-in for the host platform: EntityMetadataCache.
package kd.bos.entity;

public class EntityMetadataCache {
}
