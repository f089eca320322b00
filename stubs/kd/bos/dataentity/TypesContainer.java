// Stand-in for the host platform: TypesContainer.
package kd.bos.dataentity;

public class TypesContainer {
}
