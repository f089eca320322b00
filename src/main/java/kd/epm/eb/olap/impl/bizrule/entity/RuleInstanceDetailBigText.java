package kd.epm.eb.olap.impl.bizrule.entity;

public class RuleInstanceDetailBigText {

    private Object executelog;
    private boolean exescope;
    private boolean predecessors;
    private Object reltemplate;
    private Object resultexample;
    private Object successors;

    public Object getExecutelog() {
        return executelog;
    }

    public boolean getExescope() {
        return exescope;
    }

    public boolean getPredecessors() {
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
