package kd.epm.eb.common.model;

public class UserSelectModel {
    private Object model;

    public Object getModel() {
        return model;
    }
}
