// Stand-in for the host platform: the entities' metadata (getDataEntityType waits for kd.bos.entity.MainEntityType).
package kd.bos.servicehelper;

public class MetadataServiceHelper {
}
