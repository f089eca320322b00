// Stand-in for the host platform: the metadata of an operation of an entity.
package kd.bos.metadata.entity.operation;

public class Operation {
    private final String key;

    public Operation(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
