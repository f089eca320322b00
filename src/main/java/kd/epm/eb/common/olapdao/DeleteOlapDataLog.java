package kd.epm.eb.common.olapdao;

/** The log of cube data deletions, kept per model in its own table. */
public final class DeleteOlapDataLog {

    private static final DeleteOlapDataLog INSTANCE = new DeleteOlapDataLog();

    private DeleteOlapDataLog() {
    }

    public static DeleteOlapDataLog getInstance() {
        return INSTANCE;
    }

    /** The table of the model's deletion log. */
    public String getLogTable(Long modelId) {
        return "t_eb_deldatalog_" + modelId;
    }
}
