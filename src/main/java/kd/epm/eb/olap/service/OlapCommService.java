package kd.epm.eb.olap.service;

import java.util.List;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

public class OlapCommService {

    public List<BGCell> calcAndSave(AlgoCalcRequest arg0) {
        throw new UnsupportedOperationException("calcAndSave");
    }

    private static final OlapCommService INSTANCE = new OlapCommService();

    public static OlapCommService getInstance() {
        return INSTANCE;
    }

    public List<BGCell> queryLeafList(QueryRequest arg0) {
        throw new UnsupportedOperationException("queryLeafList");
    }

    public List<BGCell> queryList(QueryRequest arg0) {
        throw new UnsupportedOperationException("queryList");
    }
}
