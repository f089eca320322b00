// Stand-in for the host platform: options of reading a data entity. The stand-in's data entities
// carry their state with them, so there is nothing to choose.
package kd.bos.dataentity.serialization;

public class DataEntityDeserializerOption {
    public void setIncludeDataEntityState(boolean includeDataEntityState) {
    }
}
