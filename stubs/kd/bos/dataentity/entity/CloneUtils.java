// Stand-in for the host platform: CloneUtils.
package kd.bos.dataentity.entity;

public class CloneUtils {
}
