package kd.epm.eb.olap.service.view;

public class ViewGroupManager {

    public static ViewGroupManager getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }
}
