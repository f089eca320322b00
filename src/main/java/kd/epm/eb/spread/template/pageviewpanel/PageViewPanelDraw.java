package kd.epm.eb.spread.template.pageviewpanel;

import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.orm.query.QFilter;

public class PageViewPanelDraw {

    private Map<String,String> cellMember = new LinkedHashMap<>();
    private Map<String,Long> defaultDimMember = new LinkedHashMap<>();
    private String drillthrough_key;
    private Map<String,QFilter> extraQfilter = new LinkedHashMap<>();
    private boolean needCheckPerm;
    private boolean needlockpage;
    private boolean showHideDim;

    public Object build() {
        throw new UnsupportedOperationException("build");
    }

    public void setCellMember(Map<String,String> arg0) {
        this.cellMember = arg0;
    }

    public void setDefaultDimMember(Map<String,Long> arg0) {
        this.defaultDimMember = arg0;
    }

    public void setDrillthrough_key(String arg0) {
        this.drillthrough_key = arg0;
    }

    public void setExtraQfilter(Map<String,QFilter> arg0) {
        this.extraQfilter = arg0;
    }

    public void setNeedCheckPerm(boolean arg0) {
        this.needCheckPerm = arg0;
    }

    public void setNeedlockpage(boolean arg0) {
        this.needlockpage = arg0;
    }

    public void setShowHideDim(boolean arg0) {
        this.showHideDim = arg0;
    }
}
