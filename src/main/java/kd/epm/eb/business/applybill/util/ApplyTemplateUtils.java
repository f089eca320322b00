package kd.epm.eb.business.applybill.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;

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

    /**
     * The entry configuration of an apply template (eb_applytemplate, its "entrycfg": a JSON
     * object of "columns", each with its "key", "title", "type" (dimension, relationdimension,
     * measure or text) and a dimension's "dimensionId", and "entityinfomap", the table of each
     * entry); null when the template has none.
     */
    public static ColumnList getEntrycfgByApplyTemplateID(Long templateId) {
        DynamicObject template = QueryServiceHelper.queryOne("eb_applytemplate", "entrycfg", new QFilter("id", "=", templateId).toArray());
        String config = template == null ? null : template.getString("entrycfg");
        if (config == null || config.trim().isEmpty()) {
            return null;
        }
        JSONObject json = JSON.parseObject(config);
        List<BaseColumn> columns = new ArrayList<>();
        for (Object item : json.getJSONArray("columns")) {
            JSONObject col = (JSONObject) item;
            BaseColumn column;
            String type = col.getString("type");
            if ("dimension".equals(type)) {
                DimensionColumn dim = new DimensionColumn();
                dim.setDimensionId(col.getLong("dimensionId"));
                column = dim;
            } else if ("relationdimension".equals(type)) {
                RelationDimensionColumn rel = new RelationDimensionColumn();
                rel.setDimensionId(col.getLong("dimensionId"));
                column = rel;
            } else {
                column = "measure".equals(type) ? new MeasureColumn() : new TextColumn();
            }
            column.setKey(col.getString("key"));
            column.setTitle(col.getString("title"));
            columns.add(column);
        }
        JSONObject tables = json.getJSONObject("entityinfomap");
        return new ColumnList(columns, tables == null ? new HashMap<>() : new HashMap<>(tables));
    }
}
