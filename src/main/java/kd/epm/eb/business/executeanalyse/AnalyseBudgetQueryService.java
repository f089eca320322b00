package kd.epm.eb.business.executeanalyse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;

/**
 * Queries of the budget execution analysis: which dimensions control a data set's budget
 * (eb_bgmcontroldimension of its business model), and keys of controlled cells.
 */
public class AnalyseBudgetQueryService {
    static final String KEY_SEPARATOR = "|";

    private static final AnalyseBudgetQueryService INSTANCE = new AnalyseBudgetQueryService();

    public static AnalyseBudgetQueryService getInstance() {
        return INSTANCE;
    }

    /** The numbers of the dimensions that control the budget of the data set's business model. */
    public List<String> getControlDimensions(Long modelId, Long datasetId) {
        List<String> numbers = new ArrayList<>(8);
        DynamicObject dataset = QueryServiceHelper.queryOne("eb_dataset", "businessmodel", new QFilter("id", "=", datasetId).toArray());
        if (dataset == null) {
            return numbers;
        }
        List<Long> dimIds = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid",
                new QFilter("model", "=", modelId).and("businessmodel", "=", dataset.getLong("businessmodel")).toArray())) {
            dimIds.add(row.getLong("entryentity.dimensionid"));
        }
        if (dimIds.isEmpty()) {
            return numbers;
        }
        for (DynamicObject dim : QueryServiceHelper.query("epm_dimension", "number", new QFilter("id", "in", dimIds).toArray(), "dseq")) {
            numbers.add(dim.getString("number"));
        }
        return numbers;
    }

    /** The key of a balance's cell: its controlled members' numbers in the dimensions' order. */
    public static String getCtlKey(IBudgetBalance balance, List<String> dimensions) {
        StringBuilder key = new StringBuilder();
        for (String dimension : dimensions) {
            Member member = balance.getMember(true, dimension);
            key.append(member == null ? "" : member.getNumber()).append(KEY_SEPARATOR);
        }
        return key.toString();
    }

    /** The key of a row's cell (member number by dimension number), as getCtlKey of a balance. */
    public static String getCtlKey(Map<String, String> members, List<String> dimensions) {
        StringBuilder key = new StringBuilder();
        for (String dimension : dimensions) {
            String number = members.get(dimension);
            key.append(number == null ? "" : number).append(KEY_SEPARATOR);
        }
        return key.toString();
    }

    /** Whether the export column is a dimension of the model (not an amount). */
    public boolean isDimensionCol(String columnKey, IModelCacheHelper cache) {
        return columnKey != null && cache.getDimension(columnKey) != null;
    }
}
