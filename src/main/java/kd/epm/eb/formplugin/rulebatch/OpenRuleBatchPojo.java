package kd.epm.eb.formplugin.rulebatch;

/** How to open the rule batch form: the model, the batch and whether to open, add or copy. */
public class OpenRuleBatchPojo {
    private Long modelIdLong;
    private Long ruleBatchIdLong;
    private String typeString;

    public Long getModelIdLong() {
        return modelIdLong;
    }

    public OpenRuleBatchPojo setModelIdLong(Long modelIdLong) {
        this.modelIdLong = modelIdLong;
        return this;
    }

    public Long getRuleBatchIdLong() {
        return ruleBatchIdLong;
    }

    public OpenRuleBatchPojo setRuleBatchIdLong(Long ruleBatchIdLong) {
        this.ruleBatchIdLong = ruleBatchIdLong;
        return this;
    }

    public String getTypeString() {
        return typeString;
    }

    public OpenRuleBatchPojo setTypeString(String typeString) {
        this.typeString = typeString;
        return this;
    }
}
