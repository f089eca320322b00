package kd.epm.eb.common.sonmodel;

public enum MainSubModelEnum {
    ;

    private final String number;

    MainSubModelEnum(String number) {
        this.number = number;
    }

    public Object getEntity() {
        return null;
    }
}
