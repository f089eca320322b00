/*
 * Builds, at runtime, a read-only form that shows one template cell's text in every enabled
 * language. When new data is created, it caches the model id, adds one text field per enabled
 * language to a flex panel, and then fills each field from the stored rows for that model,
 * template and cell. The fields are not in the form's static metadata. For that reason,
 * getEntityType adds a matching non-persisted text property per language, and onGetControl returns
 * a TextEdit for any key with the field prefix. All three places build keys the same way, the
 * prefix plus the lowercased language number, so they must stay in step.
 */
package kd.epm.eb.formplugin.template.templateview.lang;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.inte.api.EnabledLang;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.business.template.lang.TemplateMultiLangDao;
import kd.epm.eb.common.memberimport.LanguageHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TemplateMultiLangCellInfoPlugin extends AbstractBasePlugin {

    /**
     * Key of the panel whose control metadata is replaced with the generated language fields.
     */
    private static final String PANEL_KEY = "flexpanelap";
    /**
     * Prefix shared by every per-language field and property key; onGetControl recognises dynamic
     * fields only by this prefix.
     */
    private static final String LANG_FIELD = "langfield_";

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);

        IPageCache pageCache = this.getPageCache();
        // The model id is cached as a string so that getModelId can read it back on later
        // requests; the "model" custom parameter must be present, or toString fails.
        pageCache.put("model",this.getView().getFormShowParameter().getCustomParam("model").toString());
        long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        long templateId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("templateId"));
        String cell = (String) this.getView().getFormShowParameter().getCustomParam("cell");

        // 创建动态ap
        this.createDynamicFieldAp();

        // Runs after the fields are created, because setValue and updateView address the field
        // keys that createDynamicFieldAp has just added.
        this.setCellLangInfo(modelId, templateId, cell);
    }

    @Override
    public Long getModelId() {
        // Returns a value only after afterCreateNewData has stored the model id in the page cache.
        String modelId = this.getPageCache().get("model");
        return IDUtils.toLong(modelId);
    }

    private void createDynamicFieldAp(){

        // The panel is laid out as a column so that each language field sits on its own line, with
        // padding of 20px top, 10px right and 50px left.
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(PANEL_KEY);
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("20px");
        padding.setRight("10px");
        padding.setLeft("50px");
        style.setPadding(padding);
        flexPanelAp.setStyle(style);
        flexPanelAp.setDirection("column");

        List<EnabledLang> enabledLangList = LanguageHelper.getEnabledLangList();
        for (EnabledLang enabledLang : enabledLangList) {
            // For example, a language number "EN" yields the key "langfield_en".
            String fieldKey = LANG_FIELD + StringUtils.lowerCase(enabledLang.getNumber());
            this.createTextFieldAp(flexPanelAp, fieldKey, enabledLang.getName());
        }

        // Sends the rebuilt panel, with one item per enabled language, to the view in place of the
        // panel's current control metadata.
        this.getView().updateControlMetadata(PANEL_KEY, flexPanelAp.createControl());
    }

    private void createTextFieldAp(FlexPanelAp flexPanelAp, String fieldKey, String name) {
        FieldAp textFieldAp = new FieldAp();

        // 设置 FieldAp 元素
        textFieldAp.setId(fieldKey);
        textFieldAp.setKey(fieldKey);
        textFieldAp.setName(new LocaleString(name));
        textFieldAp.setWidth(new LocaleString("450px"));
        // Locking the field in the new, edit and view states keeps every language text read-only;
        // the label is the language's display name, placed horizontally, and the width is 450px.
        textFieldAp.setLock("new,edit,view");

        // 新增控件展示样式
        textFieldAp.setFieldStyle(2);
        textFieldAp.setLabelDirection("h");

        // 创建 TextField 对象并设置属性
        TextField textField = new TextField();
        textField.setId(fieldKey);
        textField.setKey(fieldKey);

        // 将 TextField 设置给 FieldAp
        textFieldAp.setField(textField);

        // 将 FieldAp 添加到 FlexPanelAp
        flexPanelAp.getItems().add(textFieldAp);

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Works on a clone of the original entity type, adds the language properties to it,
            // and hands the clone back as the form's new type; a clone failure is rethrown as a
            // KDException.
            MainEntityType newEntityType = (MainEntityType) e.getOriginalEntityType().clone();
            registerDynamicProps(newEntityType);
            e.setNewEntityType(newEntityType);
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("getEntityType", ex.getMessage()));
        }
    }

    private void registerDynamicProps(MainEntityType mainEntityType){
        // Falls back to the current model's data entity type only when no type is passed in;
        // getEntityType always passes the clone.
        if(mainEntityType==null){
            mainEntityType = this.getModel().getDataEntityType();
        }

        List<EnabledLang> enabledLangList = LanguageHelper.getEnabledLangList();
        for (EnabledLang enabledLang : enabledLangList) {
            String key = LANG_FIELD + StringUtils.lowerCase(enabledLang.getNumber());
            this.registerSimpleProp(mainEntityType, key);
        }

    }

    private void registerSimpleProp(EntityType entityType, String fieldKey){
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        // Marked dbIgnore, so the property holds values only in the form model and is not stored.
        textProp.setDbIgnore(true);

        entityType.addProperty(textProp);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {

        String ctrlKey = e.getKey();
        // Any key with the language prefix gets a fresh TextEdit bound to this model and view;
        // other keys keep their default control.
        if(ctrlKey.startsWith(LANG_FIELD)){
            TextEdit edit = this.createEntryTextCtl(ctrlKey, this.getModel(), this.getView());
            e.setControl(edit);
        }
    }

    private TextEdit createEntryTextCtl(String key, IDataModel dataModel, IFormView view){
        TextEdit edit = new TextEdit();
        edit.setKey(key);
        edit.setView(view);
        edit.setModel(dataModel);

        return edit;
    }

    private void setCellLangInfo(long modelId, long templateId, String cell){

        DynamicObjectCollection dataList = TemplateMultiLangDao.getInstance().queryByCell(modelId, templateId, cell);
        // With no stored rows, every language field stays empty.
        if(CollectionUtils.isEmpty(dataList)){
            return;
        }

        // Maps the language number to its content; if two rows share a language, the later row
        // wins.
        Map<String, String> langMap = dataList.stream()
                .collect(Collectors.toMap(d -> d.getString("langnumber"), v -> v.getString("content"), (o1, o2) -> o2));

        List<EnabledLang> enabledLangList = LanguageHelper.getEnabledLangList();
        for (EnabledLang enabledLang : enabledLangList) {
            String fieldKey = LANG_FIELD + StringUtils.lowerCase(enabledLang.getNumber());
            // The lookup uses the language number as stored, while the field key uses its
            // lowercase form; a language with no row sets the field to null.
            String content = langMap.get(enabledLang.getNumber());

            this.getModel().setValue(fieldKey, content);
            this.getView().updateView(fieldKey);
        }
    }

}
