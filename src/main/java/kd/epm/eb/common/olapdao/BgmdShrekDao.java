package kd.epm.eb.common.olapdao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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

    /**
     * The distinct combinations of members of the dimensions (in their order) among the cells of
     * the model's cube of that number within the scope (dimension to members; none given: all).
     */
    public List<String[]> distinct(Model model, String cubeNumber, ArrayList<String> dims, Map<String, Set<String>> scope) {
        Map<String, Set<String>> filter = new LinkedHashMap<>();
        scope.forEach((dim, members) -> {
            if (members != null) {
                filter.put(dim, members);
            }
        });
        Map<String, String[]> combinations = new LinkedHashMap<>();
        for (Dataset dataset : DatasetServiceHelper.getAllDatasets(model.getId())) {
            if (dataset.getCubeNumber() != null && dataset.getCubeNumber().equals(cubeNumber)) {
                for (String key : OlapFactTable.query(model.getId(), dataset.getId(), filter).keySet()) {
                    Map<String, String> members = OlapFactTable.members(key);
                    String[] combination = new String[dims.size()];
                    for (int i = 0; i < combination.length; i++) {
                        combination[i] = members.get(dims.get(i));
                    }
                    combinations.putIfAbsent(String.join("|", combination), combination);
                }
            }
        }
        return new ArrayList<>(combinations.values());
    }
}
