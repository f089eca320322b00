package kd.epm.eb.common.shrek.util;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;

/** Names of the OLAP engine's cubes. */
public class ShrekOlapUtils {

    /** The cube of a model that keeps its data in one cube: the model's number. */
    public static String getCubeNumber(Model model) {
        return model == null ? null : model.getNumber();
    }

    /** The cube of a data set: its own cube number, else the data set's number. */
    public static String getCubeNumber(Dataset dataset) {
        return dataset == null ? null : dataset.getCubeNumber();
    }
}
