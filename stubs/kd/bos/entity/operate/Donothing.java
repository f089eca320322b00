// Stand-in for the host platform: Donothing.
package kd.bos.entity.operate;

public class Donothing {
}
