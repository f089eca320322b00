package kd.epm.eb.business.analysiscanvas.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A dimension of a canvas report: whether its member is fixed (s) and the members picked.
 */
public class DimensionModel {

    private String dim;
    private Boolean s = Boolean.FALSE;
    private List<MemberModel> mems = new ArrayList<>();

    public String getDim() {
        return dim;
    }

    public void setDim(String dim) {
        this.dim = dim;
    }

    public Boolean getS() {
        return s;
    }

    public void setS(Boolean s) {
        this.s = s;
    }

    public List<MemberModel> getMems() {
        return mems;
    }

    public void setMems(List<MemberModel> mems) {
        this.mems = mems;
    }
}
