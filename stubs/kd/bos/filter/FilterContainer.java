// Stand-in for the host platform: a list's filter container: the bill form it filters and its
// pinned conditions.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;

public class FilterContainer extends Control {
    private final BillList.ListContext context = new BillList.ListContext();
    private PinnedConditionCollection pinnedCondition;
    private LocaleString title;

    public BillList.ListContext getContext() {
        return context;
    }

    public void setBillFormId(String billFormId) {
        context.setBillFormId(billFormId);
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public void setPinnedCondition(PinnedConditionCollection pinnedCondition) {
        this.pinnedCondition = pinnedCondition;
    }
}
