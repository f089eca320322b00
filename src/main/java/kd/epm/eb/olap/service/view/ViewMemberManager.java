package kd.epm.eb.olap.service.view;

public class ViewMemberManager {

    public static ViewMemberManager getInstance() {
        throw new UnsupportedOperationException("getInstance");
    }

    public static final String excludeResourceEnum = "excludeResourceEnum";
}
