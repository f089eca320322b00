/*
 * Checks whether any of the given member IDs already appears in bill data built from the model's
 * apply templates for the given datasets. It finds the matching templates and reads each
 * template's column configuration. For each dimension or relation-dimension column bound to the
 * dimension, it works out a table and column name and runs an existence query filtered by the
 * member IDs. The first hit returns true, and a null or empty dataset set returns false without
 * any query.
 */
package kd.epm.eb.formplugin.dimension.utils;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

public class CheckApplyUtils {

    /**
     * Returns a new instance on each call; the class keeps no state, so instances are
     * interchangeable.
     */
    public static CheckApplyUtils get() {
        return new CheckApplyUtils();
    }

    /**
     * 校验要删除的成员是否已经被模板使用
     * 使用维度信息到具体单据里面判断是否使用
     *
     * @param modelId
     * @param dimensionId
     * @param datasetIds
     * @param memberIdsAry
     * @return
     */
    public boolean checkApplyTemplate(final Long modelId, final Long dimensionId, final Set<Long> datasetIds, Object[] memberIdsAry) {
        if (datasetIds == null || datasetIds.isEmpty()) {
            return false;
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dataset", "in", datasetIds);
        //查询引用模板
        List<Object> templatesIds = QueryServiceHelper.queryPrimaryKeys("eb_applytemplate", builder.toArrays(), null, 1000);
        for (Object templateId : templatesIds) {
            //规则校验【是否被使用】
            //所选维度按编码在单据中是否有使用
            ColumnList columnList = ApplyTemplateUtils.getEntrycfgByApplyTemplateID(IDUtils.toLong(templateId));
            if (columnList != null) {
                Collection<BaseColumn> columns = columnList.getColumns();
                for (BaseColumn column : columns) {
                    String propKey = null;
                    if (column instanceof DimensionColumn) {
                        DimensionColumn dimColumn = (DimensionColumn) column;
                        if (dimensionId == dimColumn.getDimensionId()) {
                            propKey = dimColumn.getKey();
                        }
                    }else if (column instanceof RelationDimensionColumn) {
                        RelationDimensionColumn relColumn = (RelationDimensionColumn) column;
                        if (dimensionId == relColumn.getDimensionId()) {
                            propKey = relColumn.getKey();
                        }
                    }
                    if (propKey != null) {
                        // The key must split on underscore into exactly two parts, such as "h_x";
                        // any other shape is skipped because no table can be chosen for it.
                        String[] keys = propKey.split("_");
                        if (keys.length != 2) {
                            continue;
                        }
                        String table;
                        // A prefix of "h" selects the table mapped under "mainentryentity"; any
                        // other prefix, such as "b", falls to "bizentryentity".
                        if (StringUtils.equals(keys[0], "h")) {
                            table = (String) columnList.getEntityinfomap().get("mainentryentity");
                        } else {
                            table = (String) columnList.getEntityinfomap().get("bizentryentity");
                        }
                        // The physical column is "f" followed by the whole key, so key "h_x" maps
                        // to column "fh_x"; the existence check keeps the query off tables that
                        // lack that column.
                        String field = "f" + propKey;
                        if(DB.existColumn(BgBaseConstant.epm,table,field)){
                            //过滤被引用的编码数据
                            SqlBuilder sql = new SqlBuilder();
                            // A top 1 row is enough, because only the existence of a referencing
                            // row matters.
                            sql.append("select top 1 fid from " + table + " where ");
                            sql.appendIn(field, memberIdsAry);
                            try (DataSet ds = DB.queryDataSet("queryApplyTemplate", BgBaseConstant.epm, sql)) {
                                if (ds != null && ds.hasNext()) {
                                    // Returns at the first referencing row, so the remaining
                                    // columns and templates are not queried.
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when no template column bound to this dimension has a row holding any of
        // the member IDs.
        return false;
    }
}
