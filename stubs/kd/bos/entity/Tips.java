// Stand-in for the host platform: Tips.
package kd.bos.entity;

public class Tips {
}
