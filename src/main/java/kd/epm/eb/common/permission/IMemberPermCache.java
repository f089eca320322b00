package kd.epm.eb.common.permission;

import java.util.Set;

/** The permissions of a user on the members of a business model's dimensions. */
public interface IMemberPermCache {

    /** Whether the user may write data of the member (its number) in the view. */
    boolean hasWritePerm(String dimNumber, String memberNumber, Long viewId);

    /** The numbers of the dimension's members in the view that the user may not read. */
    Set<String> getNopermMems(String dimNumber, Long viewId);
}
