/*
 * Carries a variable's id, number and name, which the constructor sets once and the getters only
 * read, with no null check.
 */
package kd.epm.eb.common.dao.variable;

public class VariableDto {
    private Long id;
    private String number;
    private String name;

    public VariableDto(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
