// Stand-in for the host platform: Delete.
package kd.bos.entity.operate;

public class Delete {
}
