package kd.epm.eb.common.central;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** An organisation picked for a control rule: id, number, name, how it was picked (range type) and the view it comes from. */
public class OrgMemberDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String type;
    private Long viewId;

    /** The organisation of a row returned by the organisation F7 (id, number, name, type, view). */
    public OrgMemberDto(DynamicObject row) {
        this.id = row.getLong("id");
        this.number = row.getString("number");
        this.name = row.getString("name");
        if (row.containsProperty("type")) {
            this.type = row.getString("type");
        }
        if (row.containsProperty("view")) {
            this.viewId = row.getLong("view");
        }
    }

    public OrgMemberDto(Long id, String number, String name, String type, Long viewId) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.type = type;
        this.viewId = viewId;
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

    public String getType() {
        return type;
    }

    public Long getViewId() {
        return viewId;
    }
}
