// Stand-in for the host platform: AppMetaServiceHelper.
package kd.bos.servicehelper.devportal;

public class AppMetaServiceHelper {
}
