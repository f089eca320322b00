// Stand-in for the host platform: Save.
package kd.bos.entity.operate;

public class Save {
}
