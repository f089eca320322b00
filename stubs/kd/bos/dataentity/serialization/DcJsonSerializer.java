// Stand-in for the host platform: DcJsonSerializer.
package kd.bos.dataentity.serialization;

public class DcJsonSerializer {
}
