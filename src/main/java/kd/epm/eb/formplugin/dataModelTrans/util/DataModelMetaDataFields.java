package kd.epm.eb.formplugin.dataModelTrans.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;

/**
 * What the metadata says of the reference fields of the transferred tables: for each the
 * referred entity ("fieldtype"), its table ("tablename") and the field's column ("fielddbname";
 * for a multi-reference the table of its rows, whose column FBASEDATAID holds the referred ids).
 */
public class DataModelMetaDataFields {
    private static final DataModelMetaDataFields INSTANCE = new DataModelMetaDataFields();
    private static final String MULTI_COLUMN = "FBASEDATAID";

    public static DataModelMetaDataFields getInstance() {
        return INSTANCE;
    }

    /** The reference fields of a table's entity, by column (upper case); empty for a table outside the transfer. */
    public Map<String, Map<String, String>> getFieldAndTypeMap(String table) {
        Map<String, Map<String, String>> fieldAndType = new HashMap<>(16);
        String formId = DataModelTransEnum.getFormIDByTableName(table);
        if (StringUtils.isEmpty(formId)) {
            return fieldAndType;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        for (IDataEntityProperty property : type.getProperties()) {
            boolean multi = property instanceof MulBasedataProp;
            if (!multi && !(property instanceof BasedataProp)) {
                continue;
            }
            Map<String, String> info = getFieldInfoMap(property, multi);
            if (!info.isEmpty()) {
                fieldAndType.put(multi ? MULTI_COLUMN : info.get("fielddbname").toUpperCase(Locale.ROOT), info);
            }
        }
        return fieldAndType;
    }

    /** A reference field's referred entity, its table and the field's column; empty for another field. */
    public Map<String, String> getFieldInfoMap(IDataEntityProperty property, Boolean isMultBaseField) {
        Map<String, String> info = new HashMap<>(4);
        String entityId;
        String column;
        if (property instanceof MulBasedataProp) {
            entityId = ((MulBasedataProp) property).getBaseEntityId();
            column = ((MulBasedataProp) property).getItemType().getAlias();
        } else if (property instanceof BasedataProp) {
            entityId = ((BasedataProp) property).getBaseEntityId();
            column = property.getAlias();
        } else {
            return info;
        }
        if (StringUtils.isEmpty(entityId) || StringUtils.isEmpty(column)) {
            return info;
        }
        String table = DataModelTransEnum.getTableNameByFormID(entityId);
        info.put("fieldtype", entityId);
        info.put("tablename", StringUtils.isNotEmpty(table) ? table : EntityMetadataCache.getDataEntityType(entityId).getAlias());
        info.put("fielddbname", column);
        return info;
    }
}
