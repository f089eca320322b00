// Stand-in for the host platform: DataEntityDeserializerOption.
package kd.bos.dataentity.serialization;

public class DataEntityDeserializerOption {
}
