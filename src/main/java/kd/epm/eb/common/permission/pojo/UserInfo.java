/*
 * Holds an id, a display name and a flag telling a user group from a single user, all fixed at
 * construction with no setters.
 */
package kd.epm.eb.common.permission.pojo;

public class UserInfo {
    private Long id;
    private String name;
    private boolean userGroup;

    public UserInfo(Long id, String name, boolean userGroup) {
        this.id = id;
        this.name = name;
        this.userGroup = userGroup;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isUserGroup() {
        return userGroup;
    }
}
