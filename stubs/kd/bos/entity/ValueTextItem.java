// Stand-in for the host platform: ValueTextItem.
package kd.bos.entity;

public class ValueTextItem {
}
