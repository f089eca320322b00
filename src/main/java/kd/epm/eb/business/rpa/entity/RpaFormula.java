/*
 * Holds one formula mapping between a template's examine and a JQ examine formula, as copied to
 * and from a record. RpaFormulaDao.fill writes each field except id onto the same-named property,
 * and the load there selects mappings by model, integration, formula scheme and, optionally,
 * template.
 */
package kd.epm.eb.business.rpa.entity;

/**
 * A formula mapping: an examine of a template and the JQ examine formula it maps to.
 */
public class RpaFormula {

    /**
     * Used by RpaFormulaDao.save only for entries in the update list, where it locates the record;
     * inserted entries get a new record whatever it holds.
     */
    private Long id;
    private long model;
    private long rpaInteId;
    /**
     * Template id; RpaFormulaDao.load treats 0 there as "all templates", so a real mapping should
     * hold a non-zero id.
     */
    private long template;
    /**
     * Id of the formula scheme the mapping belongs to; RpaFormulaDao.load always filters on it.
     */
    private long formulaScheme;
    /**
     * Id of the examine record whose number orders the loaded mappings.
     */
    private long examine;
    private String jqExamine;
    private String jqExamineFormula;
    private String jqExamineType;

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

    public long getFormulaScheme() {
        return formulaScheme;
    }

    public void setFormulaScheme(long formulaScheme) {
        this.formulaScheme = formulaScheme;
    }

    public long getExamine() {
        return examine;
    }

    public void setExamine(long examine) {
        this.examine = examine;
    }

    public String getJqExamine() {
        return jqExamine;
    }

    public void setJqExamine(String jqExamine) {
        this.jqExamine = jqExamine;
    }

    public String getJqExamineFormula() {
        return jqExamineFormula;
    }

    public void setJqExamineFormula(String jqExamineFormula) {
        this.jqExamineFormula = jqExamineFormula;
    }

    public String getJqExamineType() {
        return jqExamineType;
    }

    public void setJqExamineType(String jqExamineType) {
        this.jqExamineType = jqExamineType;
    }
}
