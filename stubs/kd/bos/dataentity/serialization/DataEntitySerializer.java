// Stand-in for the host platform: DataEntitySerializer.
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {
}
