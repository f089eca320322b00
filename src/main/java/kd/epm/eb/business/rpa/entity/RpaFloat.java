/*
 * Holds one float mapping as copied field by field to and from a record: the template and its
 * range on one side, and the JQ number, range and DBF name and file on the other. RpaFloatDao.fill
 * writes every field except id onto the same-named property.
 */
package kd.epm.eb.business.rpa.entity;

/**
 * A float mapping: a float range of a template and the JQ range and DBF file it goes to.
 */
public class RpaFloat {

    /**
     * The only boxed field. RpaFloatDao.save uses it only for entries in the update list, to find
     * the record; entries in the insert list get a new record whatever it holds.
     */
    private Long id;
    /**
     * Model id, which RpaFloatDao.load filters on together with rpaInteId.
     */
    private long model;
    private long rpaInteId;
    /**
     * Id of the template record that the "template" property refers to.
     */
    private long template;
    private String range;
    private String jqNumber;
    /**
     * RpaFloatDao.load with onlyWithJqRange keeps a mapping only when its stored value is
     * non-blank.
     */
    private String jqRange;
    private String jqDbfName;
    private String jqDbfFile;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getModel() {
        return model;
    }

    public void setModel(long model) {
        this.model = model;
    }

    public long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(long rpaInteId) {
        this.rpaInteId = rpaInteId;
    }

    public long getTemplate() {
        return template;
    }

    public void setTemplate(long template) {
        this.template = template;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getJqNumber() {
        return jqNumber;
    }

    public void setJqNumber(String jqNumber) {
        this.jqNumber = jqNumber;
    }

    public String getJqRange() {
        return jqRange;
    }

    public void setJqRange(String jqRange) {
        this.jqRange = jqRange;
    }

    public String getJqDbfName() {
        return jqDbfName;
    }

    public void setJqDbfName(String jqDbfName) {
        this.jqDbfName = jqDbfName;
    }

    public String getJqDbfFile() {
        return jqDbfFile;
    }

    public void setJqDbfFile(String jqDbfFile) {
        this.jqDbfFile = jqDbfFile;
    }
}
