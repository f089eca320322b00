package kd.epm.eb.common.permission.pojo;

public class UserInfo {
    private Long id;
    private String name;
    private boolean userGroup;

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
