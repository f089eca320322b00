package kd.epm.eb.common.control.domain;

/** A bill registered for budget control: its id, name and entity number (kept as JSON in a page). */
public class BillDao {
    private String name;
    private Long id;
    private String number;

    public BillDao() {
    }

    public BillDao(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
