package kd.epm.eb.olap;

import java.util.Set;

/** What the OLAP service is asked from outside the report forms. */
public interface IOlapServiceCaller {

    /** Whether the cube holds data on any of the members (by id) of a dimension, in a business model's datasets. */
    boolean existData(Long bizModelId, String dimNumber, Set<Long> memberIds);
}
