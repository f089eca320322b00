package kd.epm.eb.common.olapdao;

import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.impl.store.OlapFactTable;

/** Writes to the cubes of a model's data sets (their facts, OlapFactTable). */
public class BgmdShrekDao {

    private static final BgmdShrekDao INSTANCE = new BgmdShrekDao();

    private BgmdShrekDao() {
    }

    public static BgmdShrekDao getInstance() {
        return INSTANCE;
    }

    /** Deletes the cells within the scope (dimension to members) from the model's cube of that number; the number deleted. */
    public int delete(Model model, String cubeNumber, Map<String, Set<String>> scope) {
        int deleted = 0;
        for (Dataset dataset : DatasetServiceHelper.getAllDatasets(model.getId())) {
            if (dataset.getCubeNumber() != null && dataset.getCubeNumber().equals(cubeNumber)) {
                deleted += OlapFactTable.delete(model.getId(), dataset.getId(), scope);
            }
        }
        return deleted;
    }
}
