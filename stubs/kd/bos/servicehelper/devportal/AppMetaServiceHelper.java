// Stand-in for the host platform: the applications' metadata (loadAppMetadataById waits for AppMetadata).
package kd.bos.servicehelper.devportal;

public class AppMetaServiceHelper {
}
