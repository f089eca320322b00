package kd.epm.eb.olap.service.request;

public class SaveRequest {

    private Object viewMap;

    public Object getViewMap() {
        return viewMap;
    }
}
