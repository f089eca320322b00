// Stand-in for the host platform: ValueMapItem.
package kd.bos.entity;

public class ValueMapItem {
}
