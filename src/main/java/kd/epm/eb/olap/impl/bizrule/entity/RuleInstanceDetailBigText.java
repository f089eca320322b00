package kd.epm.eb.olap.impl.bizrule.entity;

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
}
