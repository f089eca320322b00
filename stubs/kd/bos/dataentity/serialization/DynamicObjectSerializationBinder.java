// Stand-in for the host platform: DynamicObjectSerializationBinder.
package kd.bos.dataentity.serialization;

public class DynamicObjectSerializationBinder {
}
