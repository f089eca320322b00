/*
 * Handles a distribution scheme's template page by forwarding each form event to
 * ErpSchemeTemplateHelper, passing itself so the helper can reach this page's model and view.
 * registerListener registers the btnadd and btnremove buttons, whose clicks add or remove
 * templates. Tree-node checks and post-bind setup also go to the helper. On save, validate decides
 * whether to continue. storeData first lets the base class fill the DisSchemeContext, then hands
 * that context to the helper and returns the helper's result.
 */
package kd.epm.eb.formplugin.erp.scheme.template;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.formplugin.erp.helper.ErpSchemeTemplateHelper;
import kd.epm.eb.formplugin.erp.scheme.AbstractErpBaseDataFormPlugin;
import kd.epm.epbs.common.bean.IContext;

public class ErpSchemeTemplateFormPlugin extends AbstractErpBaseDataFormPlugin implements TreeNodeCheckListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnadd","btnremove"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 模板跟树形关联处理
        ErpSchemeTemplateHelper.afterBindData(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Keys other than the two buttons fall through with no action.
        switch (control.getKey()) {
            case "btnadd":
                // 添加模板
                ErpSchemeTemplateHelper.addTemplate(this);
                break;
            case "btnremove":
                // 移除模板
                ErpSchemeTemplateHelper.removeTemplate(this);
                break;

        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
        ErpSchemeTemplateHelper.treeNodeCheck(this,treeNodeCheckEvent);
    }

    @Override
    protected boolean validate(IContext iContext) {
        return ErpSchemeTemplateHelper.validate(this,iContext);
    }

    @Override
    protected DisSchemeContext storeData(IContext iContext) {
        DisSchemeContext context = super.storeData(iContext);
        // 模板操作
        return ErpSchemeTemplateHelper.storeData(this,context,iContext);
    }

    @Override
    public IDataModel getModel() {
        return super.getModel();
    }

}
