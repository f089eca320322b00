/*
 * Clears unwanted rows from the dataset-to-dimension link table before new link rows are inserted.
 * It keeps any stored dimension that no insert row brings back. datasetDimDelete gives the insert
 * rows to arrangeNoDeleteData, which builds a per-dataset set of those surviving dimension ids.
 * execDeleteDatasetDim then runs the plain delete where no set exists and a narrowed "not in"
 * delete where one does. The "delete" entry is removed from sqlValues afterwards, while "insert"
 * stays.
 */
package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 数据集值集维度  -- 特殊处理列表保存
 */
public class DMSpecialFieldDatasetDimSave {


    /**
     * Holder idiom: class initialisation creates the single instance on the first getInstance
     * call.
     */
    private static class InnerClass {
        private static DMSpecialFieldDatasetDimSave instance = new DMSpecialFieldDatasetDimSave();
    }

    public static DMSpecialFieldDatasetDimSave getInstance() {
        return DMSpecialFieldDatasetDimSave.InnerClass.instance;
    }

    private DMSpecialFieldDatasetDimSave() {
    }

    /**
     * 描述： 数据集关联维度表不要的数据进行清理
     */
    public void datasetDimDelete(
            Map<String, String> sqlStrs, Map<String, List<Object[]>> sqlValues) {
        List<Object[]> deleteArr = sqlValues.get("delete");
        List<Object[]> insertArr = sqlValues.get("insert");

        // Keyed by dataset id; arrangeNoDeleteData must fill it before execDeleteDatasetDim reads
        // it.
        Map<Long, Set<Long>> tmpMap = new HashMap<>(16);
        //整理不需要删除的维度
        arrangeNoDeleteData(insertArr, tmpMap);
        //删除不必要的记录
        execDeleteDatasetDim(sqlStrs, deleteArr, tmpMap);
        //清理集合
        sqlValues.remove("delete");
    }

    /**
     * 描述：提前整理删除的处理
     */
    private void arrangeNoDeleteData(List<Object[]> insertArr, Map<Long, Set<Long>> tmpMap) {
        //插入语句中，index0 是数据集， index3是维度
        for (Object[] objects : insertArr) {
            if (objects == null || objects.length < 4) {
                continue;
            }
            //取出数据集id
            Long datasetId = loadId(objects[0]);
            //取出维度id
            Long dimId = loadId(objects[3]);
            //都有值才处理
            if (IDUtils.isNull(dimId) || IDUtils.isNull(datasetId)) {
                continue;
            }
            // The query runs only for the first insert row of a dataset, and later rows shrink the
            // cached set.
            Set<Long> dbDimenIds = tmpMap.get(datasetId);
            if (null == dbDimenIds) {
                //获取数据集，以及关联的维度
                QFilter qFilter = new QFilter("id", "=", datasetId);
                DynamicObjectCollection collection =
                        QueryServiceHelper.query(DataModelTransEnum.dataset.getFormID(),
                                "entryentity.datasetdim.id", qFilter.toArray());
                //查询为空则不调整
                if (collection.size() == 0) {
                    // A dataset with no stored rows gets no entry, so its delete keeps the plain
                    // statement.
                    continue;
                }
                dbDimenIds =
                        collection.stream()
                                .map(dynamicObject -> dynamicObject.getLong("entryentity.datasetdim.id"))
                                .collect(Collectors.toSet());
            }
            //移除要插入的维度
            dbDimenIds.remove(dimId);
            // Example: stored dims {10,20,30} and insert rows carrying 10 and 20 leave {30}.
            // Repeated or absent ids change nothing, and if every stored dim is reinserted the set
            // ends empty.
            tmpMap.put(datasetId, dbDimenIds);
        }
    }

    /**
     * 描述：在插入前执行数据集维度表的删除
     * 不全部删除，保留库中已有且不再插入的维度
     */
    private void execDeleteDatasetDim(Map<String, String> sqlStrs, List<Object[]> deleteArr, Map<Long, Set<Long>> tmpMap) {
        String initSql = sqlStrs.get("delete");
        SqlBuilder sql = new SqlBuilder();
        List<Object[]> initParams = new ArrayList<>(deleteArr.size() * 2 + 1);
        List<Pair<String, Object[]>> sqlList = new ArrayList<>(10);
        for (Object[] objects : deleteArr) {
            if (objects == null || objects.length == 0) {
                continue;
            }
            //取出数据集id，顺便验证
            Long datasetId = loadId(objects[0]);
            //获取需要保存维度情况
            Set<Long> dimIdSet = tmpMap.get(datasetId);
            //没有特殊处理的情况, 还是按老逻辑
            if (null == dimIdSet || 0 == dimIdSet.size()) {
                // A missing or empty set means nothing needs keeping, so the row's own parameters
                // join the batch.
                initParams.add(objects);
                continue;
            }
            //使用not in 方式
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(initSql);
            // This extends the caller's delete condition. With the example above and dataset 5, it
            // gives initSql plus " and fdatasetdim not in (?);" with parameters [5, 30].
            stringBuilder.append(" and fdatasetdim not in (");
            List<String> placeholders = new ArrayList<>(dimIdSet.size() * 2 + 1);
            List<Object> paramList = new ArrayList<>(dimIdSet.size() * 2 + 1);
            for (Long dimId : dimIdSet) {
                placeholders.add("?");
                paramList.add(dimId);
            }
            stringBuilder.append(String.join(",", placeholders));
            stringBuilder.append(");");
            //首个参数为数据集id
            paramList.add(0, objects[0]);
            sql.append(stringBuilder.toString(), paramList);
            // Each narrowed statement has its own placeholder count, so it is kept apart from the
            // batch.
            sqlList.add(Pair.of(stringBuilder.toString(), paramList.toArray(new Object[1])));
        }
        if (initParams.size() > 0) {
            // Plain deletes run as one batch on BgFormConstant.DBROUTE, before any narrowed
            // delete.
            DB.executeBatch(BgFormConstant.DBROUTE, initSql, initParams);
        }
        if (!sqlList.isEmpty()) {
            //挨个执行特殊处理的语句 注意是 BgBaseConstant.epm
            for (Pair<String, Object[]> pair : sqlList) {
                DB.execute(BgBaseConstant.epm, pair.getLeft(), pair.getRight());
            }
        }
    }

    /**
     * 描述：获取ID，不是Long时返回null
     */
    private Long loadId(Object value) {
        // A null, Integer or any other non-Long value gives null. Such insert rows are skipped,
        // and such delete rows find no entry and take the plain path.
        if (!(value instanceof Long)) {
            return null;
        }
        Long dimId = (Long) value;
        return dimId;
    }


}
