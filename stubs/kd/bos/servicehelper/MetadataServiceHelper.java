// Stand-in for the host platform: MetadataServiceHelper.
package kd.bos.servicehelper;

public class MetadataServiceHelper {
}
