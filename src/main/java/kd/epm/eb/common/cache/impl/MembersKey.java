package kd.epm.eb.common.cache.impl;

import java.io.Serializable;
import java.util.Arrays;

/** The members of a data cell, one per dimension in order; equal when the members are. */
public class MembersKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private String[] keys;

    public MembersKey() {
        this.keys = new String[0];
    }

    public MembersKey(Object[] values) {
        this.keys = new String[values == null ? 0 : values.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = values[i] == null ? null : values[i].toString();
        }
    }

    /** The key of the members, one per dimension in order. */
    public static MembersKey of(String[] members) {
        return new MembersKey(members);
    }

    /** Sets the members of the key (a key filled in after it was made). */
    public void setKeys(String[] keys) {
        this.keys = keys == null ? new String[0] : keys;
    }

    public String[] getKeys() {
        return keys;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return String.join(",", keys);
    }
}
