package kd.epm.eb.olap.service;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Model;

/** Names used by the calculation engine. */
public class AlgoCalcUtils {

    /** The number of a model's cube: the model's number. */
    public static String getCubeNumber(Long modelId) {
        Model model = modelId == null ? null : ModelCacheContext.getOrCreate(modelId).getModelobj();
        return model == null ? null : model.getNumber();
    }
}
