package kd.epm.eb.common.decompose;

public enum DecomposeStatus {
    ;

    private final String number;

    DecomposeStatus(String number) {
        this.number = number;
    }
}
