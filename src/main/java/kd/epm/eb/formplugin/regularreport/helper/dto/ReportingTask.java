/*
 * A serializable row of a reporting task's listing: id, number, name, period type name, scheme
 * name, and the bizModelIdId and bizModelIdName pair. It stores only what its setters put in and
 * checks nothing.
 */
package kd.epm.eb.formplugin.regularreport.helper.dto;

import java.io.Serializable;

/**
 * A reporting task as the reporting client lists it.
 */
public class ReportingTask implements Serializable {

    /**
     * A fixed id means adding or removing fields does not by itself make earlier serialized
     * instances unreadable, as a computed id would.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private String periodTypeName;
    private String schemeName;
    /**
     * A primitive long, so it reads 0 when never set, while the String fields beside it read null.
     */
    private long bizModelIdId;
    private String bizModelIdName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public void setName(String name) {
        this.name = name;
    }

    public String getPeriodTypeName() {
        return periodTypeName;
    }

    public void setPeriodTypeName(String periodTypeName) {
        this.periodTypeName = periodTypeName;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public long getBizModelIdId() {
        return bizModelIdId;
    }

    public void setBizModelIdId(long bizModelIdId) {
        this.bizModelIdId = bizModelIdId;
    }

    public String getBizModelIdName() {
        return bizModelIdName;
    }

    public void setBizModelIdName(String bizModelIdName) {
        this.bizModelIdName = bizModelIdName;
    }
}
