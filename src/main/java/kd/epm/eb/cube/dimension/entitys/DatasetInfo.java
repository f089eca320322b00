/*
 * The data set's number and name are read once, in the constructor, and are never read again
 * afterwards.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A data set (eb_dataset) of the model.
 */
public class DatasetInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;

    public DatasetInfo(Long id) {
        this.id = id;
        // A null id skips the query; an id with no record leaves the number and name null, while
        // getId still returns the id.
        DynamicObject ds = id == null ? null
                : QueryServiceHelper.queryOne("eb_dataset", "id,number,name", new QFilter("id", "=", id).toArray());
        if (ds != null) {
            this.number = ds.getString("number");
            this.name = ds.getString("name");
        }
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
