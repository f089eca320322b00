/*
 * Drives a small menu form opened over a template page. It shows or hides the save and delete
 * labels according to a style number the parent has cached. Each label click becomes a command
 * sent to the parent's MainPage plugins, after which the form closes itself.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.EventObject;

import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

public class DynamicTemplateStyleOpPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // Clicks on these four labels reach click, and each label's key becomes the operation key
        // sent to the parent.
        addClickListeners(new String[]{"lab_save", "lab_saveas", "lab_rename", "lab_del"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IPageCache pageCache = this.getView().getParentView().getPageCache();
        String styleNumber = pageCache.get("styleNumberCache");
        // A missing or empty cached value leaves the labels at their designed visibility; default
        // hides save and delete, and any other value shows them.
        if (StringUtils.isNotEmpty(styleNumber)) {
            if (styleNumber.equals("default")) {
                getView().setVisible(false, "lab_save", "lab_del");
            } else {
                getView().setVisible(true, "lab_save", "lab_del");
            }
        }


    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        FormViewPluginProxy pluginProxy = this.getView().getParentView().getService(FormViewPluginProxy.class);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        this.getView().getParentView().activate();

        pluginProxy.getPlugIns().forEach((kfl) -> {
            if (MainPage.class.isAssignableFrom(kfl.getClass())) {
                String operationKey = "";
                // Each command carries the clicked label key, e.g. lab_rename, as the operation,
                // with a single empty string as its parameter.
                CommandParam commandParam = new CommandParam("", "eb_dynamictemplate2", key, new Object[]{operationKey});
                ((MainPage) kfl).sendMsg(this.getView().getParentView(), commandParam);
            }
        });
        // The parent's queued actions are sent to the client before this form closes.
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

}
