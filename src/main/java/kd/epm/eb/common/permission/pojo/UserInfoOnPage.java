package kd.epm.eb.common.permission.pojo;

import java.util.List;

/**
 * What a member permission page edits: the permissions of a user (or user group) in a model, a
 * business control range (0: all of them) and a dimension or combination of dimensions.
 */
public class UserInfoOnPage {
    private final Long userId;
    private final Long modelId;
    private final Long bizModelId;
    private final List<String> dimNums;

    public UserInfoOnPage(Long userId, Long modelId, Long bizModelId, List<String> dimNums) {
        this.userId = userId;
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.dimNums = dimNums;
    }

    public Long getUserId() {
        return userId;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public List<String> getDimNums() {
        return dimNums;
    }
}
