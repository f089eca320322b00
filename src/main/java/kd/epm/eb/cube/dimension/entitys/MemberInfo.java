/*
 * Holds one member of a dimension: its id, number and name, its dimension, and its place in the
 * member tree (parent, long number, level), plus a list row set later. The public constructor
 * takes the main values from the caller. The package constructor reads the rest with one query on
 * the dimension's member entity. Only seq changes after construction.
 */
package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The selected member of a dimension.
 */
public class MemberInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String dimensionName;
    private Long dimensionId;
    private Long parentId;
    private String longnumber;
    private String membersource;
    private int level;
    /**
     * Neither constructor sets seq, so it stays -1 until setSeq is called.
     */
    private int seq = -1;

    /**
     * Here parentId, longnumber and membersource stay null and level stays 0.
     */
    public MemberInfo(String name, String number, Long id, String dimensionName, Long dimensionId) {
        this.name = name;
        this.number = number;
        this.id = id;
        this.dimensionName = dimensionName;
        this.dimensionId = dimensionId;
    }

    /** Loads the member from the entity of its dimension's members. */
    MemberInfo(Long id, String membermodel, DimensionInfo dimension) {
        this.id = id;
        // With no dimension, dimensionName and dimensionId stay null.
        if (dimension != null) {
            this.dimensionName = dimension.getName();
            this.dimensionId = dimension.getId();
        }
        // Without an id or a member entity name there is no query, so only the id and the
        // dimension values get filled.
        if (id != null && membermodel != null && !membermodel.isEmpty()) {
            DynamicObject m = QueryServiceHelper.queryOne(membermodel,
                    "id,number,name,parent,longnumber,membersource,level", new QFilter("id", "=", id).toArray());
            // When no row has the id, number, name and the tree fields stay null and level stays
            // 0, and no error is raised.
            if (m != null) {
                this.number = m.getString("number");
                this.name = m.getString("name");
                this.parentId = m.getLong("parent");
                this.longnumber = m.getString("longnumber");
                this.membersource = m.getString("membersource");
                this.level = m.getInt("level");
            }
        }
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

    public String getDimensionName() {
        return dimensionName;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public String getMembersource() {
        return membersource;
    }

    public int getLevel() {
        return level;
    }

    /** Row of the member in the shown member list; -1 when not known. */
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }
}
