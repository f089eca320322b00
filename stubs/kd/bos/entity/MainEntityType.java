// Stand-in for the host platform: MainEntityType.
package kd.bos.entity;

public class MainEntityType extends EntityType {
    public MainEntityType(String name) {
        super(name);
    }
}
