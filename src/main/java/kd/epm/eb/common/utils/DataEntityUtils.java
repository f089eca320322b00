package kd.epm.eb.common.utils;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.EntityMetadata;

/** Fields a page adds to its entity at run time. */
public class DataEntityUtils {

    private DataEntityUtils() {
    }

    /**
     * Opens the run-time entity type for changes before fields are added to it; the types that
     * this host loads stay open to changes, so there is nothing to unlock.
     */
    public static void makeUnmodifiable(DynamicObjectType type) {
        if (type == null) {
            throw new IllegalArgumentException("type");
        }
    }

    /**
     * Adds a text field of this key to the page's entity (so the model holds its value) and its
     * text box to the panel; the plug-in makes the box a control of the view in onGetControl.
     */
    public static void addTextFieldToMainEntity(Container panel, MainEntityType entityType, EntityMetadata entityMeta, String key,
            IDataModel model, IFormView view) {
        TextProp prop = new TextProp();
        prop.setName(key);
        entityType.registerProperty(prop);
        TextEdit edit = new TextEdit();
        edit.setKey(key);
        edit.setModel(model);
        edit.setView(view);
        if (panel != null) {
            panel.getItems().add(edit);
        }
    }
}
