// Stand-in for the host platform: a spreadsheet control; it keeps what the client posted last.
package kd.bos.form.spread;

import kd.bos.form.control.Control;

public class Spread extends Control {
    private SpreadPostDataInfo postDataInfo;
    private Object dataModelService;

    public SpreadPostDataInfo getPostDataInfo() {
        return postDataInfo;
    }

    public void setPostDataInfo(SpreadPostDataInfo postDataInfo) {
        this.postDataInfo = postDataInfo;
    }

    /** The service whose method of each client event's name gets the event (a value typed: updateCellValue). */
    public Object getDataModelService() {
        return dataModelService;
    }

    public void setDataModelService(Object dataModelService) {
        this.dataModelService = dataModelService;
    }
}
