package kd.epm.eb.common.pojo;

public class BasedataPojo {
    private String number;
    private String name;
    private Long id;

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }
}
