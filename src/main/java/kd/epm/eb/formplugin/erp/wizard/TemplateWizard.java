/*
 * Wizard step at index 0 for the template form "eb_disscheme_template", with no previous step. Its
 * getSaveData turns the template and template catalog ids selected in the main plugin's scheme
 * context into save beans under the single key "eb_template". Other operations use the interface's
 * defaults.
 */
package kd.epm.eb.formplugin.erp.wizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.formplugin.erp.scheme.main.ErpSchemeMainPlugin;
import kd.epm.epbs.business.erp.bean.McDisSchemeDetailSaveBean;

/**
 * 模板步骤处理类
 */
public class TemplateWizard implements IWizard {
    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public String getFormId() {
        return "eb_disscheme_template";
    }

    @Override
    public boolean hasPrevious() {
        return false;
    }

    @Override
    public boolean hasNext() {
        return true;
    }

    @Override
    public Map<String, List<McDisSchemeDetailSaveBean>> getSaveData(ErpSchemeMainPlugin plugin) {
        Map<String, List<McDisSchemeDetailSaveBean>> beans = new HashMap<>(1);
        List<McDisSchemeDetailSaveBean> list = new ArrayList<>(16);
        beans.put("eb_template", list);
        DisSchemeContext schemeContext = plugin.getSchemeContext();
        // A null context, or null id sets, still yields the "eb_template" key with an empty list.
        if (schemeContext != null) {
            if (schemeContext.getSelectedTemplateIds() != null) {
                // Template ids become "eb_templateentity" beans, followed by catalog ids as
                // "eb_templatecatalog" beans, all in one list. For example, 2 templates and 1
                // catalog give 3 beans, templates first.
                for (Long id : schemeContext.getSelectedTemplateIds()) {
                    McDisSchemeDetailSaveBean bean = new McDisSchemeDetailSaveBean(id,
                            "eb_templateentity", "2");
                    list.add(bean);
                }
            }
            if (schemeContext.getSelectedTemplateCataLogIds() != null) {
                for (Long id : schemeContext.getSelectedTemplateCataLogIds()) {
                    McDisSchemeDetailSaveBean bean = new McDisSchemeDetailSaveBean(id,
                            "eb_templatecatalog", "2");
                    list.add(bean);
                }
            }
        }
        return beans;
    }


}
