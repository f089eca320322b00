package kd.epm.eb.olap.service.view;

public class ViewGroupManager {

    public static Object getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
