package kd.epm.eb.common.permission;

/** The permissions of a user on the members of a business model's dimensions. */
public interface IMemberPermCache {

    /** Whether the user may write data of the member (its number) in the view. */
    boolean hasWritePerm(String dimNumber, String memberNumber, Long viewId);
}
