package kd.epm.eb.common.dataintegration;

public enum DataIntegrationType {
    INPUT("input"),
    OUTPUT("output");

    private final String number;

    DataIntegrationType(String number) {
        this.number = number;
    }
}
