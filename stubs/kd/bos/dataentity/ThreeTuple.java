// Stand-in for the host platform: ThreeTuple.
package kd.bos.dataentity;

public class ThreeTuple {
}
