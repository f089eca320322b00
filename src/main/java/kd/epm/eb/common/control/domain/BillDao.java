package kd.epm.eb.common.control.domain;

public class BillDao {
    private String name;
    private Long id;
    private String number;

    public String getName() {
        return name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
