package kd.epm.eb.olap.service.request;

public class Options {

    private Object viewMap;

    public void setViewMap(Object arg0) {
        this.viewMap = arg0;
    }
}
