// Stand-in for the host platform: the pinned conditions of a filter container.
package kd.bos.filter;

import java.util.ArrayList;

public class PinnedConditionCollection extends ArrayList<PinnedCondition> {
    private static final long serialVersionUID = 1L;

    public void addPinnedCondtion(PinnedCondition condition) {
        add(condition);
    }
}
