package kd.epm.eb.olap.service;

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
}
