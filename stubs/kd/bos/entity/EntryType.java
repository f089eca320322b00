// Stand-in for the host platform: EntryType.
package kd.bos.entity;

public class EntryType extends EntityType {
    public EntryType(String name) {
        super(name);
    }
}
