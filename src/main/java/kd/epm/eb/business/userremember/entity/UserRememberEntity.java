package kd.epm.eb.business.userremember.entity;

import java.io.Serializable;

/**
 * A value a user wants a page to remember (epm_userremember), under a key and a key group.
 */
public class UserRememberEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final String keyGroup;
    private final String value;

    public UserRememberEntity(String key, String keyGroup, String value) {
        this.key = key;
        this.keyGroup = keyGroup;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getKeyGroup() {
        return keyGroup;
    }

    public String getValue() {
        return value;
    }
}
