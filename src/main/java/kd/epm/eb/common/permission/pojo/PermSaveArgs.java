package kd.epm.eb.common.permission.pojo;

public class PermSaveArgs {
    private Long currentUserId;
    private Long modelId;

    public Long getCurrentUserId() {
        return currentUserId;
    }

    public Long getModelId() {
        return modelId;
    }
}
