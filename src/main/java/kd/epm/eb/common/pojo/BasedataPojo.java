/*
 * Holds the id, name and number of a basedata record; PermDimGroup keeps its dimensions in this
 * form.
 */
package kd.epm.eb.common.pojo;

import java.io.Serializable;

public class BasedataPojo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String number;
    private String name;
    private Long id;

    /**
     * The arguments come in the order id, name, number, which differs from the order of the
     * fields.
     */
    public BasedataPojo(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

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
