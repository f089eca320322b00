package kd.epm.eb.olap.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/** Names used by the calculation engine. */
public class AlgoCalcUtils {

    /** The number of a data set's cube (its own cube number, else the data set's number); null for no data set. */
    public static String getCubeNumber(Long datasetId) {
        DynamicObject row = datasetId == null ? null : DatasetServiceHelper.loadDatasets(datasetId);
        return row == null ? null : Dataset.of(row).getCubeNumber();
    }
}
