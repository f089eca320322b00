/*
 * Reads eb_dataset rows through QueryServiceHelper and turns them into Dataset objects or id
 * lists, and asks the model cache from ModelCacheContext.getOrCreate for each data set's
 * dimensions and for the views of dimensions in a business model. Most lookups by data set id go
 * through loadDatasets(Long), so each of them costs one query. The instance methods hand over to
 * the static ones or run the same kind of query, and the only shared state is the single instance.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;

/** The data sets of models (eb_dataset: id, number, name, model, businessmodel). */
public class DatasetServiceHelper {
    /**
     * Every full-row query here selects these columns, so a column added here reaches
     * loadDatasets, getAllDatasets and getDataSetObjByBizModelId alike.
     */
    private static final String FIELDS = "id,number,name,model,businessmodel,cubenumber";
    private static final DatasetServiceHelper INSTANCE = new DatasetServiceHelper();

    public static DatasetServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * One query for one id; null when no data set has it.
     */
    public static DynamicObject loadDatasets(Long datasetId) {
        return QueryServiceHelper.queryOne("eb_dataset", FIELDS, new QFilter("id", "=", datasetId).toArray());
    }

    /** The data sets by id. */
    public static Map<Object, DynamicObject> loadDatasets(Long[] datasetIds) {
        // The LinkedHashMap keeps the order of the given ids. Ids with no row are left out, and a
        // repeated id keeps one entry. Three ids cost three queries.
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Long id : datasetIds) {
            DynamicObject row = loadDatasets(id);
            if (row != null) {
                map.put(id, row);
            }
        }
        return map;
    }

    public static List<Dataset> getAllDatasets(Long modelId) {
        List<Dataset> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", FIELDS, new QFilter("model", "=", modelId).toArray())) {
            list.add(Dataset.of(row));
        }
        return list;
    }

    public static Long[] queryDatasetIds(Long modelId) {
        List<Long> ids = new ArrayList<>();
        for (Dataset d : getAllDatasets(modelId)) {
            ids.add(d.getId());
        }
        return ids.toArray(new Long[0]);
    }

    /** The data sets of the model that have the dimension. */
    public static List<Dataset> getDatasets(DynamicObject model, String dimNumber) {
        long modelId = model.getLong("id");
        List<Dataset> list = new ArrayList<>();
        for (Dataset d : getAllDatasets(modelId)) {
            // Each data set's dimensions come from the model's cache, and the break stops at the
            // first matching number, so a data set is added at most once.
            for (Dimension dim : ModelCacheContext.getOrCreate(modelId).getDimensionList(d.getId())) {
                if (dim.getNumber().equals(dimNumber)) {
                    list.add(d);
                    break;
                }
            }
        }
        return list;
    }

    public static Long getBusModelIdByDataset(Long datasetId) {
        DynamicObject row = loadDatasets(datasetId);
        // A data set that does not exist gives 0 and not null.
        return row == null ? 0L : row.getLong("businessmodel");
    }

    public static List<Long> getDataSetIdByBusModelIds(Collection<Long> bizModelIds) {
        List<Long> ids = new ArrayList<>();
        // One "in" query covers all the business models, and the returned ids follow the query's
        // order.
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "id",
                new QFilter("businessmodel", "in", bizModelIds).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The view of the dimension in the business model (0 when none is set). */
    public static Long getViewIdByBusModelIdOfDim(Long bizModelId, String dimNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_businessmodel", "model", new QFilter("id", "=", bizModelId).toArray());
        if (row == null) {
            return 0L;
        }
        // The business model row only supplies its model id, and that model's cache resolves the
        // view.
        return ModelCacheContext.getOrCreate(row.getLong("model")).getViewByBusModelAndDimNumber(bizModelId, dimNumber);
    }

    public List<Long> getDataSetIdByBizModelId(Long bizModelId) {
        return getDataSetIdByBusModelIds(Collections.singleton(bizModelId));
    }

    public List<Dataset> getDataSetObjByBizModelId(Long bizModelId) {
        List<Dataset> list = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", FIELDS,
                new QFilter("businessmodel", "=", bizModelId).toArray())) {
            list.add(Dataset.of(row));
        }
        return list;
    }

    public Long queryBizmodelByDatasetId(Long datasetId) {
        return getBusModelIdByDataset(datasetId);
    }

    public Dataset getDataSet(Long datasetId) {
        return Dataset.of(loadDatasets(datasetId));
    }

    /** The business model of the data set, or null. */
    public static DynamicObject getBusModelObjByDataset(Long datasetId) {
        // When the data set does not exist, getBusModelIdByDataset gives 0, so this queries id 0.
        return QueryServiceHelper.queryOne("eb_businessmodel", "id,number,name,model",
                new QFilter("id", "=", getBusModelIdByDataset(datasetId)).toArray());
    }

    /** The data sets of the business model that have all the dimensions. */
    public static List<Long> getDatasetByDimFilter(Long bizModelId, Set<Long> dimensionIds) {
        List<Long> ids = new ArrayList<>();
        for (Dataset d : getInstance().getDataSetObjByBizModelId(bizModelId)) {
            // The row is read again only for its model id, because that model's cache lists the
            // data set's dimensions.
            DynamicObject row = loadDatasets(d.getId());
            List<Long> dims = new ArrayList<>();
            for (Dimension dim : ModelCacheContext.getOrCreate(row.getLong("model")).getDimensionList(d.getId())) {
                dims.add(dim.getId());
            }
            // A null filter keeps every data set, and so does an empty set, since containsAll of
            // nothing is true. For example, dimensions {1,2,3} are kept for the filter {1,3} and
            // dropped for {4}.
            if (dimensionIds == null || dims.containsAll(dimensionIds)) {
                ids.add(d.getId());
            }
        }
        return ids;
    }

    /** The business model of the data set (eb_dataset.businessmodel); 0 when there is none. */
    public static Long getBizModelIdByDataSetId(Long datasetId) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_dataset",
                "businessmodel", new QFilter("id", "=", datasetId).toArray());
        return row == null ? 0L : row.getLong("businessmodel");
    }

    /** The data set's dimensions (epm_dimension), in the model's order, each with its view in the data set's business model (0: none). */
    public List<kd.epm.eb.common.model.Dimension> listDimensionByDatasetId(Long datasetId) {
        List<kd.epm.eb.common.model.Dimension> dims = new ArrayList<>();
        DynamicObject dataset = loadDatasets(datasetId);
        if (dataset == null) {
            return dims;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(dataset.getLong("model"));
        for (Dimension dim : modelCache.getDimensionList(datasetId)) {
            // One epm_dimension query for each cached dimension, and dimensions with no row are
            // skipped.
            DynamicObject row = QueryServiceHelper.queryOne("epm_dimension", "id,number,name,membermodel",
                    new QFilter("id", "=", dim.getId()).toArray());
            if (row != null) {
                kd.epm.eb.common.model.Dimension modelDim = new kd.epm.eb.common.model.Dimension(row);
                Long viewId = modelCache.getViewByBusModelAndDimNumber(dataset.getLong("businessmodel"), dim.getNumber());
                // A view the cache does not have is stored as 0, so callers never get null here.
                modelDim.setViewId(viewId == null ? 0L : viewId);
                dims.add(modelDim);
            }
        }
        return dims;
    }
}
