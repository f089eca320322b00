package kd.epm.eb.common.model;

public class UserSelectModel {
    private Long model;

    public Long getModel() {
        return model;
    }
}
