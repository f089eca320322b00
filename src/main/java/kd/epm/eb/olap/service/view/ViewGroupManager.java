package kd.epm.eb.olap.service.view;

public class ViewGroupManager {

    private static final ViewGroupManager INSTANCE = new ViewGroupManager();

    public static ViewGroupManager getInstance() {
        return INSTANCE;
    }
}
