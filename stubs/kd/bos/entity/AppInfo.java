// Stand-in for the host platform: AppInfo.
package kd.bos.entity;

public class AppInfo {
}
