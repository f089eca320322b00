/*
 * Carries a key, an origin key, a parameter string and a user's id and name as one object. All
 * five setters return this for chaining.
 */
package kd.epm.eb.common.pojo;

public class MutexPojo {
    private String paramString;
    private String userNameString;
    /**
     * A Long wrapper that stays null when no user id was set.
     */
    private Long userIdLong;
    private String keyString;
    /**
     * Separate from keyString, with its own setter; setting one key leaves the other unchanged.
     */
    private String originKeyString;

    public MutexPojo setOriginKeyString(String originKeyString) {
        this.originKeyString = originKeyString;
        return this;
    }

    public String getOriginKeyString() {
        return originKeyString;
    }

    public MutexPojo setKeyString(String keyString) {
        this.keyString = keyString;
        return this;
    }

    public MutexPojo setUserIdLong(Long userIdLong) {
        this.userIdLong = userIdLong;
        return this;
    }

    public MutexPojo setUserNameString(String userNameString) {
        this.userNameString = userNameString;
        return this;
    }

    public MutexPojo setParamString(String paramString) {
        this.paramString = paramString;
        return this;
    }

    public Long getUserIdLong() {
        return userIdLong;
    }

    public String getParamString() {
        return paramString;
    }

    public String getUserNameString() {
        return userNameString;
    }

    public String getKeyString() {
        return keyString;
    }
}
