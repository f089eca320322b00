package kd.epm.eb.olap.service.view;

public class ViewMemberManager {

    private static final ViewMemberManager INSTANCE = new ViewMemberManager();

    public static ViewMemberManager getInstance() {
        return INSTANCE;
    }

    public static final String excludeResourceEnum = "excludeResourceEnum";
}
