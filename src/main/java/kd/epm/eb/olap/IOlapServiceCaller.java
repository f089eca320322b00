package kd.epm.eb.olap;

import java.util.Set;

/** What the OLAP service is asked from outside the report forms. */
public interface IOlapServiceCaller {

    /** Whether the cube holds data of the model on any of the members (by id) of a dimension. */
    boolean existData(Long modelId, String dimNumber, Set<Long> memberIds);
}
