package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** A dimension of a model (epm_dimension): id, number, name, the entity of its members, its view, and members picked from it. */
public class Dimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String memberModel;
    private Long viewId;
    private final List<Member> members = new ArrayList<>();

    public Dimension() {
    }

    /** The dimension of a record of epm_dimension (id, number, name, membermodel). */
    public Dimension(DynamicObject row) {
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
        this.memberModel = row.getString("membermodel");
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getMemberModel() {
        return memberModel;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public List<Member> getMembers() {
        return members;
    }
}
