/*
 * Loads a dimension view's number, name and source by its id, with one query in the constructor.
 * All values are read-only afterwards.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A dimension view (eb_dimensionview).
 */
public class ViewInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String source;

    public ViewInfo(Long id) {
        this.id = id;
        // An id of null or 0 skips the query, so number, name and source stay null.
        DynamicObject view = id == null || id == 0L ? null : QueryServiceHelper.queryOne("eb_dimensionview",
                "id,number,name,source", new QFilter("id", "=", id).toArray());
        // When no view has the id, the id is kept and the other fields stay null.
        if (view != null) {
            this.number = view.getString("number");
            this.name = view.getString("name");
            this.source = view.getString("source");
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

    /** "1" for the view the system built, other values for views users made. */
    public String getSource() {
        return source;
    }
}
