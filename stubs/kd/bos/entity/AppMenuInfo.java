// Stand-in for the host platform: AppMenuInfo.
package kd.bos.entity;

public class AppMenuInfo {
}
