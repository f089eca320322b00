package kd.epm.eb.formplugin.excel.report;

import com.alibaba.fastjson.JSON;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.member.f7.MemberF7Parameter;

/**
 * The member list of a member picker as the Excel client asks for it: the members that the picker's
 * parameter (kept in the page cache under "Member_F7_Cache") offers.
 */
public class ExcelMemberListPropF7 extends AbstractListPlugin {

    /** The picker's parameter kept in the page cache, its dimension loaded; null when none is kept. */
    public MemberF7Parameter getF7Parameter() {
        String f7ParamStr = getPageCache().get("Member_F7_Cache");
        MemberF7Parameter f7Param = f7ParamStr == null ? null : JSON.parseObject(f7ParamStr, MemberF7Parameter.class);
        if (f7Param != null) {
            f7Param.loadData();
        }
        return f7Param;
    }

    /** Filters the list on the members the picker offers. */
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        MemberF7Parameter f7Param = getF7Parameter();
        if (f7Param == null) {
            return;
        }
        for (QFilter filter : f7Param.listFilter().toArray()) {
            evt.addCustomQFilter(filter);
        }
    }
}
