// Stand-in for the host platform: SubEntryProp.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
