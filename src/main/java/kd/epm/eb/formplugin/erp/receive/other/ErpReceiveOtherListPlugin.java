/*
 * Hosts a tab strip where each tab shows a different receive sub-list form inside the basedataflex
 * container. registerListener hooks the tabap control, and afterCreateNewData opens the variable
 * tab first. tabSelected maps the tab key to a ReceiveOtherEnum constant whose entity number
 * becomes the child form id. The last selected tab key is kept in the page cache under tab_type.
 */
package kd.epm.eb.formplugin.erp.receive.other;

import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.formplugin.erp.receive.AbstractErpReceiveBaseFormPlugin;
import kd.epm.epbs.common.page.InteractivePageUtil;

public class ErpReceiveOtherListPlugin extends AbstractErpReceiveBaseFormPlugin implements TabSelectListener {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Simulates a selection with key "variable" so the variable sub-list is shown when the
        // page first opens.
        tabSelected(new TabSelectEvent(getControl("tabap"), ReceiveOtherEnum.VARIABLE.name().toLowerCase(Locale.ROOT)));
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabString = evt.getTabKey();
        String currentTabString = CacheUtils.get(getPageCache(), "tab_type");
        // Selecting the tab that is already shown returns early, so its child form is not opened
        // again.
        if(tabString.equals(currentTabString)) {
            return;
        }
        CacheUtils.put(getPageCache(), "tab_type", tabString);
        // The tab key must be the lower-cased constant name, e.g. "property_value" gives
        // PROPERTY_VALUE; any other key makes valueOf throw IllegalArgumentException.
        ReceiveOtherEnum  receiveOtherEnum =ReceiveOtherEnum.valueOf(tabString.toUpperCase(Locale.ROOT));
        FormShowParameter bosFormShowParameter=new FormShowParameter();
        bosFormShowParameter.setPageId(InteractivePageUtil.getPageIdAndCache(getPageCache(),receiveOtherEnum.getEntityNumberString(),true));
        bosFormShowParameter.setFormId(receiveOtherEnum.getEntityNumberString());
        bosFormShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        bosFormShowParameter.getOpenStyle().setTargetKey("basedataflex");
        // The scheme context reaches the child form as a Base64-serialized custom parameter named
        // schemeContext.
        bosFormShowParameter.setCustomParam("schemeContext", SerializationUtils.serializeToBase64(getSchemeContext()));
        this.getView().showForm(bosFormShowParameter);
    }
}
