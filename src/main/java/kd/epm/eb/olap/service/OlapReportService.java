package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapFloatOption;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.olap.impl.store.OlapFactTable;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.FloatQueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

public class OlapReportService {

    /**
     * The floating rows of each request: the combinations of members of its floating dimensions that
     * hold data of its data set within its members, in the order of the data, at most the option's
     * count (over it, an error when the option asks for one).
     */
    public List<FloatRows> getFloatMember(Object context, List<FloatQueryRequest> requests, OlapFloatOption option) {
        List<FloatRows> result = new ArrayList<>();
        int seq = 0;
        for (FloatQueryRequest request : requests) {
            Set<List<String>> combinations = new LinkedHashSet<>();
            for (String key : OlapFactTable.query(request.getModelId(), request.getDatasetId(), request.getMemberInfo()).keySet()) {
                Map<String, String> members = OlapFactTable.members(key);
                List<String> items = new ArrayList<>();
                for (String dimNumber : request.getFloatDims()) {
                    items.add(members.get(dimNumber));
                }
                if (items.contains(null) || combinations.contains(items)) {
                    continue;
                }
                if (option.getFloatRowCnt() > 0 && combinations.size() >= option.getFloatRowCnt()) {
                    if (option.isDataOverLimitThrowErr()) {
                        throw new KDBizException(ResManager.loadResFormat("浮动行数超过上限%1。", "OlapReportService_0", "epm-eb-olap",
                                option.getFloatRowCnt()));
                    }
                    break;
                }
                combinations.add(items);
            }
            FloatRows rows = new FloatRows(request.getNumber(), seq++, request.getFloatDims());
            for (List<String> items : combinations) {
                FloatRows.FloatRow row = new FloatRows.FloatRow();
                row.setColItems(items);
                rows.getFloatRows().add(row);
            }
            result.add(rows);
        }
        return result;
    }

    private static final OlapReportService INSTANCE = new OlapReportService();

    public static OlapReportService getInstance() {
        return INSTANCE;
    }

    /** Saves the data of a report (each request into its dataset); the changed cells. */
    public List<BGCell> reportSave(RuleTemplateInfo info, List<SaveRequest> requests) {
        List<BGCell> changed = new ArrayList<>();
        if (requests != null) {
            for (SaveRequest request : requests) {
                changed.addAll(SaveBizTemplate.newInstance().doService(request));
            }
        }
        return changed;
    }
}
