// Stand-in for the host platform: BasedataEntityType.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
