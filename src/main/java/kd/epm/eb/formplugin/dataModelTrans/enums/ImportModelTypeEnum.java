package kd.epm.eb.formplugin.dataModelTrans.enums;

/**
 * What a model import brings in: a whole model, or the parts of a main-sub model.
 */
public enum ImportModelTypeEnum {
    DEFAULT("0"),
    MAINSUB("1");

    private final String code;

    ImportModelTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
