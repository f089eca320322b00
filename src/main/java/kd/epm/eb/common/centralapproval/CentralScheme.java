/*
 * A mutable holder of three long values (an id, a collect entity and a dimension view id) read and
 * written through plain getters and setters. Each value is 0 until its setter is called.
 */
package kd.epm.eb.common.centralapproval;

public class CentralScheme {
    private long id;
    private long collectEntity;
    private long dimViewId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCollectEntity() {
        return collectEntity;
    }

    public void setCollectEntity(long collectEntity) {
        this.collectEntity = collectEntity;
    }

    public long getDimViewId() {
        return dimViewId;
    }

    public void setDimViewId(long dimViewId) {
        this.dimViewId = dimViewId;
    }
}
