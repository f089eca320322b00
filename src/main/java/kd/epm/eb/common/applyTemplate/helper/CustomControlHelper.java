package kd.epm.eb.common.applyTemplate.helper;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.FieldAp;

/** Fields added to a form at run time: their layout, their metadata, their property and their editor. */
public class CustomControlHelper {

    /** The titled layout of a field; the style may give "labelDirection" and "fieldTextAlign". */
    public static FieldAp createDynamicFieldAp(String key, String name, Map<String, String> style) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setKey(key);
        fieldAp.setId(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setShowTitle(true);
        fieldAp.setQuickAddNew(false);
        if (style.containsKey("labelDirection")) {
            fieldAp.setLabelDirection(style.get("labelDirection"));
        }
        if (style.containsKey("fieldTextAlign")) {
            fieldAp.setFieldTextAlign(style.get("fieldTextAlign"));
        }
        return fieldAp;
    }

    public static DateField createDynamicDateField(String key, String name) {
        DateField field = new DateField();
        field.setId(key);
        field.setKey(key);
        return field;
    }

    public static TextField createDynamicTextField(String key, String name) {
        TextField field = new TextField();
        field.setId(key);
        field.setKey(key);
        return field;
    }

    /** A date property kept only on the page (not in the data store). */
    public static DateProp createDynamicDateProp(String key, String name) {
        DateProp prop = new DateProp();
        prop.setName(key);
        prop.setDisplayName(new LocaleString(name));
        prop.setDbIgnore(true);
        return prop;
    }

    /** A text property kept only on the page (not in the data store). */
    public static TextProp createDynamicTextProp(String key, String name) {
        TextProp prop = new TextProp();
        prop.setName(key);
        prop.setDisplayName(new LocaleString(name));
        prop.setDbIgnore(true);
        return prop;
    }

    public static TextEdit createDynamicTextEdit(String key, IDataModel model, IFormView view) {
        TextEdit edit = new TextEdit();
        edit.setKey(key);
        edit.setModel(model);
        edit.setView(view);
        return edit;
    }

    public static DateEdit createDynamicDateEdit(String key, IDataModel model, IFormView view) {
        DateEdit edit = new DateEdit();
        edit.setKey(key);
        edit.setModel(model);
        edit.setView(view);
        return edit;
    }
}
