package kd.epm.eb.olap.service.view;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.olap.service.view.bean.DimensionViewMember;
import org.apache.commons.lang3.tuple.Pair;

public class ViewMemberManager {

    private Map<String,DimensionViewMember> allInvViewMember = new LinkedHashMap<>();
    private Long viewMemberByDimMemberId;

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

    public Long getViewMemberByDimMemberId(Long arg0, Long arg1, Long arg2, Long arg3) {
        throw new UnsupportedOperationException("getViewMemberByDimMemberId");
    }

    public void insertViewAndDimMember(Long arg0, String arg1, Long arg2, List<DimensionViewMember> arg3) {
        throw new UnsupportedOperationException("insertViewAndDimMember");
    }

    public List<Pair<DimensionViewMember,String>> insertViewMemberToRawView(Long arg0, String arg1, Long arg2, String arg3, List<DimensionViewMember> arg4, Integer arg5) {
        throw new UnsupportedOperationException("insertViewMemberToRawView");
    }

    public List<DynamicObject> queryViewMemberByNumber(Long arg0, String arg1, Long arg2, List<String> arg3, String arg4) {
        throw new UnsupportedOperationException("queryViewMemberByNumber");
    }

    public void updateViewMemberDisableOrEnable(Set<Long> arg0, boolean arg1, Long arg2, String arg3, Long arg4) {
        throw new UnsupportedOperationException("updateViewMemberDisableOrEnable");
    }

    public static final String excludeResourceEnum = "excludeResourceEnum";
}
