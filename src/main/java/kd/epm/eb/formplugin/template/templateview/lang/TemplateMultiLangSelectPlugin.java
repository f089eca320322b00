/*
 * Lets the user choose a language in a popup and sends the choice back to the page that opened it.
 * When the form data is created, the plugin caches the caller's model id and fills the language
 * dropdown from the enabled languages, preselecting the caller's current language. Pressing OK
 * returns the selected language number to the parent under the key "lang" and closes the popup.
 */
package kd.epm.eb.formplugin.template.templateview.lang;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.inte.api.EnabledLang;
import kd.epm.eb.common.memberimport.LanguageHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class TemplateMultiLangSelectPlugin extends AbstractBasePlugin {

    private final static String BTN_OK = "btn_ok";

    private final static String LANG_FIELD = "combolang"; //下拉列表字段

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);

        IPageCache pageCache = getPageCache();

        //获取模型id
        pageCache.put("model", getView().getFormShowParameter().getCustomParam("model").toString());

        initLangCombo();
    }

    private void initLangCombo() {
        ComboEdit comboEdit = this.getControl(LANG_FIELD);
        List<EnabledLang> enabledLangList = LanguageHelper.getEnabledLangList();

        String currLang = (String) this.getView().getFormShowParameter().getCustomParam("currLang");

        List<ComboItem> comboItems = new ArrayList<>(enabledLangList.size());
        for (EnabledLang enabledLang : enabledLangList)
        {
            // The label shown is the language name, but the stored value is the language number,
            // so the number is what OK returns.
            ComboItem comboItem = new ComboItem(new LocaleString(enabledLang.getName()), enabledLang.getNumber());
            comboItems.add(comboItem);
        }

        comboEdit.setComboItems(comboItems);
        // currLang is matched against the item values, so the caller must pass a language number.
        this.getModel().setValue("combolang", currLang);

        this.getView().updateView("combolang");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        if (BTN_OK.equals(key)) {
            // String.valueOf turns an empty selection into the text "null" rather than failing.
            String lang = String.valueOf(this.getModel().getValue(LANG_FIELD));

            // 将值返回给父页面
            getView().returnDataToParent(ImmutableMap.of("lang",  lang));
            // 关闭弹出页面
            getView().close();
        }
    }

    @Override
    public Long getModelId() {
        // This reads the value cached in afterCreateNewData, so it only gives a model id after
        // that event has run.
        String modelId = getPageCache().get("model");
        return IDUtils.toLong(modelId);
    }


}
