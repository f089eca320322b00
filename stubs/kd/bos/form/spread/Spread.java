// Stand-in for the host platform: a spreadsheet control; it keeps what the client posted last.
package kd.bos.form.spread;

import kd.bos.form.control.Control;

public class Spread extends Control {
    private SpreadPostDataInfo postDataInfo;

    public SpreadPostDataInfo getPostDataInfo() {
        return postDataInfo;
    }

    public void setPostDataInfo(SpreadPostDataInfo postDataInfo) {
        this.postDataInfo = postDataInfo;
    }
}
