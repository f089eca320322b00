/*
 * A plain mutable holder with one getter and one setter per field and no checks. Every field
 * starts null, and each setter stores its argument exactly as given, so callers must fill in any
 * field they will read later.
 */
package kd.epm.eb.business.rpa.entity;

/**
 * A sheet mapping of an integration: the report template and the JQ sheet it maps to.
 */
public class RpaIntegrationSheet {

    /**
     * The ids are boxed Longs, so they stay null until set; unboxing one before its setter has run
     * throws NullPointerException.
     */
    private Long id;
    private Long rpaInteId;
    private Long templateId;
    private String number;
    private String name;
    /**
     * The mapping type, the range and the DBF file name are free strings, and nothing here checks
     * their format or ties them to one another.
     */
    private String mappingType;
    private String jqRange;
    private String jqDbfFile;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(Long rpaInteId) {
        this.rpaInteId = rpaInteId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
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

    public String getMappingType() {
        return mappingType;
    }

    public void setMappingType(String mappingType) {
        this.mappingType = mappingType;
    }

    public String getJqRange() {
        return jqRange;
    }

    public void setJqRange(String jqRange) {
        this.jqRange = jqRange;
    }

    public String getJqDbfFile() {
        return jqDbfFile;
    }

    public void setJqDbfFile(String jqDbfFile) {
        this.jqDbfFile = jqDbfFile;
    }
}
