/*
 * A bean of six fields, all null until set, with a getter and setter for each. Four are typed
 * Object, so whatever a JSON reader maps into them (a string, a nested object or an array) is kept
 * as is, and callers must cast or convert it. exescope and predecessors are String and accept only
 * text. Nothing in this class encodes or decodes the values.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

/** The packed text of a rule instance's detail log (executelog, GZIP and Base64), read back from its JSON. */
public class RuleInstanceDetailBigText {

    private Object executelog;
    private String exescope;
    private String predecessors;
    private Object reltemplate;
    private Object resultexample;
    private Object successors;

    public Object getExecutelog() {
        return executelog;
    }

    public String getExescope() {
        return exescope;
    }

    public String getPredecessors() {
        return predecessors;
    }

    public Object getReltemplate() {
        return reltemplate;
    }

    public Object getResultexample() {
        return resultexample;
    }

    public Object getSuccessors() {
        return successors;
    }

    public void setExecutelog(Object executelog) {
        this.executelog = executelog;
    }

    public void setExescope(String exescope) {
        this.exescope = exescope;
    }

    public void setPredecessors(String predecessors) {
        this.predecessors = predecessors;
    }

    public void setReltemplate(Object reltemplate) {
        this.reltemplate = reltemplate;
    }

    public void setResultexample(Object resultexample) {
        this.resultexample = resultexample;
    }

    public void setSuccessors(Object successors) {
        this.successors = successors;
    }
}
