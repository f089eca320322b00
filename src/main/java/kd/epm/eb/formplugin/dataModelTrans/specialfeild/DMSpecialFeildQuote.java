/*
 * Rewrites reference columns of imported rows by walking the result's nested map level by level:
 * table, column, referred entity, the referred id in the file, and the ids of the rows that hold
 * it. Each referred id is resolved to a target-model id once, and that id is written into every
 * row that carried it, with one update per row. The singleton holds no state, so calls share
 * nothing between imports.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;

/**
 * After a model import, the references of the main-sub model tables (the result's
 * mainSubModelUpdateMap: table, field, referred entity, the file's referred id and the imported
 * rows) are pointed at the target's records: the model itself, or the record of the target model
 * with the number of the referred source record.
 */
public class DMSpecialFeildQuote {
    private static final DMSpecialFeildQuote INSTANCE = new DMSpecialFeildQuote();

    public static DMSpecialFeildQuote getInstance() {
        return INSTANCE;
    }

    public void doQuoteAfterModelImport(DataModelImportResult result, DataModelImportParam importParam) {
        for (Map.Entry<String, Map<String, Map<String, Map<Long, Set<Long>>>>> table : result.getMainSubModelUpdateMap().entrySet()) {
            // Key column for the where clause of the update; when the enum gives none, "fid" is
            // used instead.
            String pk = DataModelTransEnum.getFIDName(table.getKey());
            for (Map.Entry<String, Map<String, Map<Long, Set<Long>>>> field : table.getValue().entrySet()) {
                for (Map.Entry<String, Map<Long, Set<Long>>> entity : field.getValue().entrySet()) {
                    for (Map.Entry<Long, Set<Long>> referred : entity.getValue().entrySet()) {
                        // A null target leaves those rows holding the file's id.
                        Long targetId = getTargetId(entity.getKey(), referred.getKey(), importParam);
                        if (targetId == null) {
                            continue;
                        }
                        for (Long rowId : referred.getValue()) {
                            DB.execute(BgFormConstant.DBROUTE, "update " + table.getKey() + " set " + field.getKey()
                                    + " = ? where " + (pk == null || pk.isEmpty() ? "fid" : pk) + " = ?", targetId, rowId);
                        }
                    }
                }
            }
        }
    }

    private Long getTargetId(String entity, Long sourceId, DataModelImportParam importParam) {
        if (DataModelTransEnum.model.getFormID().equals(entity)) {
            // For the model entity no lookup runs: only the source model's own id maps, and it
            // maps to the target model's id.
            return sourceId != null && sourceId.equals(importParam.getFromModelID()) ? importParam.getToModelID() : null;
        }
        DynamicObject source = QueryServiceHelper.queryOne(entity, "number", new QFilter("id", "=", sourceId).toArray());
        if (source == null) {
            return null;
        }
        // Matches by number within the target model: a source record numbered A01 resolves to the
        // target model's record numbered A01, or to null if there is none.
        QFilter filter = new QFilter("number", "=", source.getString("number"));
        filter.and(new QFilter("model", "=", importParam.getToModelID()));
        DynamicObject target = QueryServiceHelper.queryOne(entity, "id", filter.toArray());
        return target == null ? null : target.getLong("id");
    }
}
