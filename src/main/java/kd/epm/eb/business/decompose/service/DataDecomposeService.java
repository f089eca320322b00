package kd.epm.eb.business.decompose.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.store.OlapFactTable;

/** Reads the stored data of cells that a decompose or an offset works on. */
public class DataDecomposeService {

    private static final DataDecomposeService INSTANCE = new DataDecomposeService();

    public static DataDecomposeService getInstance() {
        return INSTANCE;
    }

    /**
     * The stored value of each cell (a member of each dimension of the dataset) of the template's
     * report, keyed by its members in the dataset's dimension order; cells without data are left out.
     */
    public Map<MembersKey, BGCell> queryValuesByMemberKey(Long templateId, Long modelId, Long datasetId,
            Map<String, Long> dimensionViews, List<Map<String, String>> memberMaps) {
        Map<MembersKey, BGCell> values = new LinkedHashMap<>();
        List<Dimension> dimensions = ModelCacheContext.getOrCreate(modelId).getDimensionList(datasetId);
        for (Map<String, String> memberMap : memberMaps) {
            Object value = OlapFactTable.get(modelId, datasetId, memberMap);
            if (value == null) {
                continue;
            }
            Object[] members = new Object[dimensions.size()];
            for (int i = 0; i < members.length; i++) {
                members[i] = memberMap.get(dimensions.get(i).getNumber());
            }
            BGCell cell = new BGCell(memberMap);
            cell.setValue(value);
            values.put(new MembersKey(members), cell);
        }
        return values;
    }
}
