package kd.epm.eb.cube.dimension.entitys;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A dimension (epm_dimension): its number, name and the entity that holds its members.
 */
public class DimensionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    private String membermodel;
    private boolean sysDimension;

    public DimensionInfo(Long id) {
        this.id = id;
        load();
    }

    /** Reads the dimension from the store while it is not read yet (it may come before its record does). */
    private void load() {
        if (id == null || number != null) {
            return;
        }
        DynamicObject dim = QueryServiceHelper.queryOne("epm_dimension",
                "id,number,name,shortnumber,membermodel,issysdimension", new QFilter("id", "=", id).toArray());
        if (dim != null) {
            this.number = dim.getString("number");
            this.name = dim.getString("name");
            this.shortNumber = dim.getString("shortnumber");
            this.membermodel = dim.getString("membermodel");
            this.sysDimension = dim.getBoolean("issysdimension");
        }
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        load();
        return number;
    }

    public String getName() {
        load();
        return name;
    }

    public String getShortNumber() {
        load();
        return shortNumber;
    }

    /** The entity of this dimension's members, e.g. epm_entitymembertree. */
    public String getMembermodel() {
        load();
        return membermodel;
    }

    public boolean isSysDimension() {
        load();
        return sysDimension;
    }
}
