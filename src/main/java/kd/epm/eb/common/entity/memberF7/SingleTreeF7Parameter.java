/*
 * Holds four settings of a single-selection member tree F7, fixed in the constructor because every
 * field is final.
 */
package kd.epm.eb.common.entity.memberF7;

import java.util.List;

/** The parameter of a single-selection member tree F7 (built by ParameterF7Builder). */
public class SingleTreeF7Parameter {
    private final List<Long> dataSetIds;
    private final boolean openAnalyseView;
    private final Long defaultViewId;
    private final boolean forceDisableView;

    /**
     * The list is stored as given, so later changes the caller makes show through getDataSetIds;
     * openAnalyseView has no getter.
     */
    public SingleTreeF7Parameter(List<Long> dataSetIds, boolean openAnalyseView, Long defaultViewId, boolean forceDisableView) {
        this.dataSetIds = dataSetIds;
        this.openAnalyseView = openAnalyseView;
        this.defaultViewId = defaultViewId;
        this.forceDisableView = forceDisableView;
    }

    public List<Long> getDataSetIds() {
        return dataSetIds;
    }

    public Long getDefaultViewId() {
        return defaultViewId;
    }

    public boolean isForceDisableView() {
        return forceDisableView;
    }
}
