/*
 * Holds one untyped view map, written only through its setter.
 */
package kd.epm.eb.olap.service.request;

public class Options {

    private Object viewMap;

    public void setViewMap(Object viewMap) {
        this.viewMap = viewMap;
    }
}
