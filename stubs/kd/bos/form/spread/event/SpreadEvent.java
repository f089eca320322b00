// Stand-in for the host platform: an event of a spreadsheet, with what it posted.
package kd.bos.form.spread.event;

import java.util.EventObject;

import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;

public class SpreadEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final SpreadPostDataInfo postData;

    public SpreadEvent(Spread source, SpreadPostDataInfo postData) {
        super(source);
        this.postData = postData;
        source.setPostDataInfo(postData);
    }

    public SpreadPostDataInfo getPostData() {
        return postData;
    }
}
