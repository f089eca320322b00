// Stand-in for the host platform: MulBasedataDynamicObjectCollection.
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
