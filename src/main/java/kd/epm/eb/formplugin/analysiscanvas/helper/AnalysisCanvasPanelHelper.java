/*
 * Builds the parts of a form area that is added at runtime: properties registered on an
 * EntityType, edit controls bound to a data model and view, and layout metadata for a flex panel
 * and its fields. The layout metadata is sent to the client through updateControlMetadata.
 * Properties, field appearances and edit controls are each identified only by the key string
 * passed to these helpers, so that key is what links them.
 */
package kd.epm.eb.formplugin.analysiscanvas.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.eb.common.utils.StringUtils;

public class AnalysisCanvasPanelHelper {

    /**
     * Queues an "updateControlMetadata" client action whose two parameters are the control key and
     * its metadata map. The caller's map is modified in place.
     */
    public static void updateControlMetadata(IFormView view, String key, Map<String, Object> ctl) {
        List<Object> paras = new ArrayList(2);
        paras.add(key);
        // Adds an empty "items" array only when the key is absent or mapped to null, so the
        // metadata sent to the client always carries an items entry.
        ctl.computeIfAbsent("items", k -> new Object[0]);
        paras.add(ctl);
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        clientViewProxy.addAction("updateControlMetadata", paras);
    }

    /**
     * 注册基础资料属性及其ID属性
     */
    public static void registerComplexProp(EntityType entityType, String fieldKey, String baseDataEntity) {
        // The reference ID property is named fieldKey + "_id", so "org" gives "org_id". It is
        // marked setDbIgnore, while the basedata property itself is not.
        BasedataProp basedataProp = new BasedataProp();
        basedataProp.setName(fieldKey);
        basedataProp.setBaseEntityId(baseDataEntity);
        // The complex type is the data entity type of baseDataEntity, read from the metadata
        // cache.
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(baseDataEntity));
        LongProp idProp = new LongProp();
        idProp.setName(fieldKey + "_id");
        idProp.setDbIgnore(true);
        basedataProp.setRefIdProp(idProp);
        // Both the ID property object and its name are set on the basedata property, and then both
        // properties are added to the entity type.
        basedataProp.setRefIdPropName(idProp.getName());
        entityType.addProperty(basedataProp);
        entityType.addProperty(idProp);
    }

    /**
     * Adds a text property and a long property named fieldKey + "_id", both marked setDbIgnore.
     * Unlike registerComplexProp, nothing links the two properties.
     */
    public static void registerSimplePropWithId(EntityType entityType, String fieldKey) {
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        textProp.setDbIgnore(true);
        entityType.addProperty(textProp);
        LongProp idProp = new LongProp();
        idProp.setName(fieldKey + "_id");
        idProp.setDbIgnore(true);
        entityType.addProperty(idProp);
    }

    /**
     * Adds only a text property marked setDbIgnore, with no companion ID property.
     */
    public static void registerSimpleProp(EntityType entityType, String fieldKey) {
        TextProp textProp = new TextProp();
        textProp.setName(fieldKey);
        textProp.setDbIgnore(true);
        entityType.addProperty(textProp);
    }

    public static TextEdit createTextCtl(String key, IDataModel dataModel, IFormView view) {
        // Passes an empty entry key, so no entry key is set on the control.
        return createEntryTextCtl(key, "", dataModel, view);
    }

    public static TextEdit createEntryTextCtl(String key, String entryKey, IDataModel dataModel, IFormView view) {
        TextEdit edit = new TextEdit();
        edit.setKey(key);
        edit.setView(view);
        edit.setModel(dataModel);
        // The entry key is applied only when it is not empty; otherwise the control keeps no entry
        // key.
        if (StringUtils.isNotEmpty(entryKey)) {
            edit.setEntryKey(entryKey);
        }
        return edit;
    }

    public static BasedataEdit createBaseDataCtl(String key, IDataModel dataModel, IFormView view) {
        // Passes an empty entry key, so the basedata control gets no entry key.
        return createEntryBaseDataCtl(key, "", dataModel, view);
    }

    public static BasedataEdit createEntryBaseDataCtl(String key, String entryKey, IDataModel dataModel, IFormView view) {
        BasedataEdit edit = new BasedataEdit();
        edit.setKey(key);
        edit.setModel(dataModel);
        edit.setView(view);
        if (StringUtils.isNotEmpty(entryKey)) {
            edit.setEntryKey(entryKey);
        }
        return edit;
    }

    public static FlexPanelAp createFlexPanel(String key) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(key);
        return flexPanelAp;
    }

    /**
     * Adds a text field appearance titled with name to the end of the panel's items and returns
     * it. When selectEdit is true, the text field's edit style is set to 1. isLock is passed on to
     * setFieldStyle.
     */
    public static FieldAp createTextFieldAp(FlexPanelAp flexPanelAp, String fieldKey, String name, boolean isLock, boolean selectEdit) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setName(new LocaleString(name));
        fieldAp.setQuickAddNew(false);
        fieldAp.setKey(fieldKey);
        fieldAp.setShowTitle(true);
        TextField textField = new TextField();
        if (selectEdit) {
            textField.setEditStyle(1);
        }
        fieldAp.setField((Field)textField);
        setFieldStyle(fieldAp, isLock);
        flexPanelAp.getItems().add(fieldAp);
        return fieldAp;
    }

    /**
     * Adds a basedata field for baseDataEntity, with detail view turned off, to the panel. It
     * always uses the unlocked style.
     */
    public static FieldAp createBaseDataFieldAp(FlexPanelAp flexPanelAp, String fieldKey, String name, String baseDataEntity) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setName(new LocaleString(name));
        fieldAp.setQuickAddNew(false);
        fieldAp.setKey(fieldKey);
        fieldAp.setShowTitle(true);
        BasedataField baseData = new BasedataField();
        baseData.setViewDetail(false);
        baseData.setBaseEntityId(baseDataEntity);
        fieldAp.setField((Field)baseData);
        setFieldStyle(fieldAp, false);
        flexPanelAp.getItems().add(fieldAp);
        return fieldAp;
    }

    private static void setFieldStyle(FieldAp fieldAp, boolean isLock) {
        // The default width is 260px. A locked field is locked in the new, edit and view states,
        // and the later setWidth narrows it to 120px.
        fieldAp.setWidth(new LocaleString("260px"));
        if (isLock) {
            fieldAp.setLock("new,edit,view");
            fieldAp.setWidth(new LocaleString("120px"));
        }
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setRight("14px");
        padding.setLeft("14px");
        margin.setLeft("10px");
        margin.setRight("10px");
        margin.setTop("2px");
        margin.setBottom("2px");
        style.setMargin(margin);
        style.setPadding(padding);
        fieldAp.setStyle(style);
        // Every field built here fires update events when its value changes.
        fieldAp.setFireUpdEvt(true);
    }
}
