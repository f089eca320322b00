package kd.epm.eb.common.olapdao;

public class DeleteOlapDataLog {

    private static final DeleteOlapDataLog INSTANCE = new DeleteOlapDataLog();

    private DeleteOlapDataLog() {
    }

    public static DeleteOlapDataLog getInstance() {
        return INSTANCE;
    }


}
