// Stand-in for the host platform: the type of the rows of an entry.
package kd.bos.entity;

public class EntryType extends EntityType {
    private static final long serialVersionUID = 1L;

    public EntryType(String name) {
        super(name);
    }
}
