package kd.epm.eb.formplugin.rulemanage.dynamic;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.epm.eb.common.pojo.DynamicEntryEntityPojo;

/** What a dynamic entry list does when one of its hyperlink cells is clicked (named in the list's pojo). */
public interface DynamicInterface {
    void hyperLinkClick(DynamicEntryEntityPojo dynamicEntryEntityPojo, HyperLinkClickEvent hyperLinkClickEvent,
            IFormView view);
}
