/*
 * Tab host for a scheme's other base data. Each tab key loads a sub form into the "basedataflex"
 * container and passes on the form's schemeId and schemeContext custom parameters. When new data
 * is created the "examine" tab is selected programmatically. The active key is kept in the page
 * cache under "curTabKey", so selecting the same tab again does not reload its sub form.
 */
package kd.epm.eb.formplugin.erp.scheme;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.epm.eb.common.utils.StringUtils;

public class ErpSchemeOtherBaseDataFormPlugin extends AbstractErpBaseDataFormPlugin {

    // region: 组件事件注册/监听

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = (Tab)this.getControl("tabap");
        tab.addTabSelectListener(this::tabSelected);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The first tab is selected by calling tabSelected with a synthetic event, so the examine
        // sub form appears on open without a user click.
        this.tabSelected(new TabSelectEvent(getControl("tabap"), "examine"));
    }

    private void tabSelected(TabSelectEvent event) {

        String tabKey = event.getTabKey();
        // If the key equals the cached one, the sub form already shown is kept. On the first call
        // the cache entry is absent, so any key proceeds.
        if (StringUtils.equals(tabKey, this.getPageCache().get("curTabKey"))) {
            return;
        }

        // The new key is cached before the sub form is shown.
        this.getPageCache().put("curTabKey", tabKey);
        showBaseDataSubForm(this.getShowFormId(tabKey));
    }



    // endregion

    // region: 业务方法

    private void showBaseDataSubForm(String showFormId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(showFormId);
        parameter.setCustomParam("schemeId", this.getFormCustomParam("schemeId"));
        parameter.setCustomParam("schemeContext",this.getFormCustomParam("schemeContext"));
        // ShowType.InContainer with target key "basedataflex" embeds the sub form inside this page
        // instead of opening a new window.
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("basedataflex");
        this.getView().showForm(parameter);
    }

    private String getShowFormId(String tabKey) {
        switch (tabKey) {
            case "examine" :
                return "eb_disscheme_examine";
            case "bizrule" :
                return "eb_disscheme_bizrule";
            case "variable" :
                return "eb_disscheme_variable";
            case "property" :
                return "eb_disscheme_property";
            case "relation" :
                return "eb_disscheme_relation";
            default:
                // Keys other than the five listed map to null.
                return null;
        }
    }
    // endregion

}
