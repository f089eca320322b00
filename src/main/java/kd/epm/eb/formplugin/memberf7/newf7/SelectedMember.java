package kd.epm.eb.formplugin.memberf7.newf7;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A member chosen in a member F7: its id, number (and the number shown), name, range scope, level,
 * whether it is excluded, and its type ("A" member, "B" variable, "C" property value, "E" the
 * current-member variable).
 */
public class SelectedMember implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String showNumber;
    private String name;
    private Integer scope;
    private Integer level;
    private boolean exclude;
    private String type;

    /** A variable ("B") or a custom property value ("C") read from its record (id, number, name). */
    public static SelectedMember of(DynamicObject obj, String type) {
        if (obj == null) {
            return null;
        }
        SelectedMember member = new SelectedMember();
        member.setId(obj.getLong("id"));
        member.setNumber(obj.getString("number"));
        member.setShowNumber(obj.getString("number"));
        member.setName(obj.getString("name"));
        member.setType(type);
        return member;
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

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getScope() {
        return scope;
    }

    public void setScope(Integer scope) {
        this.scope = scope;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
