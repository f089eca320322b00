package kd.epm.eb.olap.service;

import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.impl.bizrule.entity.RuleTemplateInfo;
import kd.epm.eb.common.olapdao.BGCell;
import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.common.olapdao.FloatRows;
import kd.epm.eb.common.olapdao.OlapFloatOption;
import kd.epm.eb.olap.service.request.FloatQueryRequest;

public class OlapReportService {

    private List<FloatRows> floatMember = new ArrayList<>();

    public List<FloatRows> getFloatMember(Object arg0, List<FloatQueryRequest> arg1, OlapFloatOption arg2) {
        throw new UnsupportedOperationException("getFloatMember");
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
