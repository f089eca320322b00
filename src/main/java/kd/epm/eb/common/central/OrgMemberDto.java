package kd.epm.eb.common.central;

public class OrgMemberDto {
    private String name;
    private Long id;

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }
}
