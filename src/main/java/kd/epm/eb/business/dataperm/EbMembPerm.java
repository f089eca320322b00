package kd.epm.eb.business.dataperm;

/**
 * A form or helper whose member fields are limited to the members the user has permission on:
 * it tells which dimension each of its controls shows.
 */
public interface EbMembPerm {
    /** The number of the dimension whose members the control shows; null when it shows none. */
    default String getCurrentDimNumber(String controlKey) {
        return null;
    }
}
