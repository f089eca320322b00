// Stand-in for the host platform: an entry under a row of another entry.
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
    private static final long serialVersionUID = 1L;
}
