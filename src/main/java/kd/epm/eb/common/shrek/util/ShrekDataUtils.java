package kd.epm.eb.common.shrek.util;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/** Keeps the OLAP engine's cubes in step with the members of the model. */
public class ShrekDataUtils {

    /**
     * Hands the members of the dimension (of the view) to the cubes of the data sets that have the
     * dimension (only the given data set's when one is given), when the engine is started.
     */
    public static void syncData(Long modelId, String dimNumber, Long datasetId, Long viewId) {
        if (!ShrekOlapServiceHelper.isStartShrek()) {
            return;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId, true);
        List<Dataset> datasets = new ArrayList<>();
        for (Dataset dataset : DatasetServiceHelper.getAllDatasets(modelId)) {
            if ((datasetId == null || datasetId == 0L || datasetId.equals(dataset.getId()))
                    && modelCache.getDimensionList(dataset.getId()).stream().anyMatch(dim -> dimNumber.equals(dim.getNumber()))) {
                datasets.add(dataset);
            }
        }
        List<Member> members = modelCache.getDimension(dimNumber).getAllMembers(viewId == null ? 0L : viewId);
        ShrekOlapServiceHelper.addCubeMembers(modelCache.getModelobj(), datasets, dimNumber, members,
                ShrekConfigServiceHelper.getBgMDConfig());
    }
}
