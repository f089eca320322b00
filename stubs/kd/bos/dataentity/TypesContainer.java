// Stand-in for the host platform: creates objects of classes named by the metadata.
package kd.bos.dataentity;

public class TypesContainer {
    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className + ": " + e, e);
        }
    }
}
