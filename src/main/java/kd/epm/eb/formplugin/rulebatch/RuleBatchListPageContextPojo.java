package kd.epm.eb.formplugin.rulebatch;

/** What the rule batch list page works on: the model. */
public class RuleBatchListPageContextPojo {
    private Long modelIdLong;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public RuleBatchListPageContextPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }
}
