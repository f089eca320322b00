package kd.epm.eb.olap.service.view;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.eb.olap.service.view.bean.DimensionView;

public class ViewGroupManager {

    private Set<Long> allViewByGroupId = new LinkedHashSet<>();
    private DynamicObjectCollection viewByDimensionId;
    private Set<Long> viewGroupIdByViewId = new LinkedHashSet<>();
    private Set<Long> viewsByViewId = new LinkedHashSet<>();
    private boolean crossGroup;
    private boolean organization;

    public Set<Long> getAllViewByGroupId(List<Long> arg0) {
        throw new UnsupportedOperationException("getAllViewByGroupId");
    }

    private static final ViewGroupManager INSTANCE = new ViewGroupManager();

    public static ViewGroupManager getInstance() {
        return INSTANCE;
    }

    public DynamicObjectCollection getViewByDimensionId(Long arg0, Long arg1) {
        throw new UnsupportedOperationException("getViewByDimensionId");
    }

    public Set<Long> getViewGroupIdByViewId(Long arg0) {
        throw new UnsupportedOperationException("getViewGroupIdByViewId");
    }

    public Set<Long> getViewsByViewId(Long arg0) {
        throw new UnsupportedOperationException("getViewsByViewId");
    }

    public void initDefaultView(DimensionView arg0) {
        throw new UnsupportedOperationException("initDefaultView");
    }

    public boolean isCrossGroup(String arg0, Long arg1) {
        throw new UnsupportedOperationException("isCrossGroup");
    }

    public boolean isOrganization(String arg0) {
        throw new UnsupportedOperationException("isOrganization");
    }

    public void saveView(DimensionView arg0) {
        throw new UnsupportedOperationException("saveView");
    }
}
