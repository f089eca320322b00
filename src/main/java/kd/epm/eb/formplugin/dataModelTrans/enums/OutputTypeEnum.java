package kd.epm.eb.formplugin.dataModelTrans.enums;

/**
 * What a model export writes: the whole model, the chosen business models only, or the main-sub
 * model parts. The code selects the main tables of the transfer (DataModelTransEnum).
 */
public enum OutputTypeEnum {
    /** Every table of the model (the import side always reads with this). */
    DEFAULT(0, false, false),
    /** Every table of the model, chosen by the user. */
    ALL(1, false, false),
    /** Only the records of the chosen business models. */
    BIZMODEL(2, true, false),
    /** Only the chosen parts of a main-sub model. */
    PARTIAL_MAINSUB(3, true, true),
    /** The transport of a main-sub model to its sub models. */
    MAINSUB_TRANSPORT(4, false, true);

    private final int code;
    private final boolean partial;
    private final boolean mainSubModel;

    OutputTypeEnum(int code, boolean partial, boolean mainSubModel) {
        this.code = code;
        this.partial = partial;
        this.mainSubModel = mainSubModel;
    }

    public int getCode() {
        return code;
    }

    /** Whether the export filters the records by the chosen business models or parts. */
    public boolean isPartial() {
        return partial;
    }

    /** Whether only the main tables flagged for main-sub models are transferred. */
    public boolean isMainSubModel() {
        return mainSubModel;
    }

    /** The type of this code; an unknown code is the default type. */
    public static OutputTypeEnum values(int code) {
        for (OutputTypeEnum type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return DEFAULT;
    }
}
