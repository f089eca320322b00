package kd.epm.eb.olap.service.view;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;

public class ViewMemberManager {

    private Map<String,DimensionViewMember> allInvViewMember = new LinkedHashMap<>();

    public Object buildViewMemberByOldMember(DynamicObject arg0, Long arg1, long arg2, boolean arg3) {
        throw new UnsupportedOperationException("buildViewMemberByOldMember");
    }

    public Map<String,DimensionViewMember> getAllInvViewMember(Long arg0, long arg1) {
        throw new UnsupportedOperationException("getAllInvViewMember");
    }

    private static final ViewMemberManager INSTANCE = new ViewMemberManager();

    public static ViewMemberManager getInstance() {
        return INSTANCE;
    }

    public void insertViewAndDimMember(Long arg0, String arg1, Long arg2, List<DimensionViewMember> arg3) {
        throw new UnsupportedOperationException("insertViewAndDimMember");
    }

    public List<DynamicObject> queryViewMemberByNumber(Long arg0, String arg1, Long arg2, List<String> arg3, String arg4) {
        throw new UnsupportedOperationException("queryViewMemberByNumber");
    }

    public static final String excludeResourceEnum = "excludeResourceEnum";
}
