package kd.epm.eb.business.applybill.util;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;

/** Builds the grids of apply templates from their columns. */
public class ApplyTemplateUtils {

    /**
     * Adds a field to the grid's layout for each column, in order: its key and title, a combo of
     * its items for an enumeration's column, else a text; locked when the column is not editable,
     * when all are locked, or when its key is one of the locked keys. The fields join the entity's
     * metadata too, when one is given.
     */
    public static void addFieldAps(EntryAp entryAp, EntityMetadata entityMetadata, List<BaseColumn> columns, boolean lockAll, Set<String> lockedKeys) {
        for (BaseColumn column : columns) {
            Field<?> field;
            if (column instanceof MeasureColumn && ((MeasureColumn) column).getEnumdata() != null) {
                ComboField combo = new ComboField();
                combo.getItems().addAll(((MeasureColumn) column).getEnumdata());
                field = combo;
            } else {
                field = new TextField();
            }
            field.setId(column.getKey());
            field.setKey(column.getKey());
            field.setMustInput(column.isIsmustinput());
            EntryFieldAp fieldAp = new EntryFieldAp();
            fieldAp.setId(column.getKey());
            fieldAp.setKey(column.getKey());
            fieldAp.setName(new LocaleString(column.getTitle()));
            fieldAp.setField(field);
            if (lockAll || !column.isEnable() || lockedKeys != null && lockedKeys.contains(column.getKey())) {
                fieldAp.setLock("new,edit,view");
            }
            entryAp.getItems().add(fieldAp);
            if (entityMetadata != null) {
                entityMetadata.getItems().add(field);
            }
        }
    }
}
