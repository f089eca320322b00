// Stand-in for the host platform: Tuple.
package kd.bos.dataentity;

public class Tuple {
}
