// Stand-in for the host platform: a column of a list on one field.
package kd.bos.list;

import kd.bos.entity.Tips;

public class ListColumn extends AbstractListColumn {
    private Tips ctlTips;

    /** The tips the column's header shows on hover. */
    public void setCtlTips(Tips ctlTips) {
        this.ctlTips = ctlTips;
    }
}
