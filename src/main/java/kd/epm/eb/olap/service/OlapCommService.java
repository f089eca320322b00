package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.impl.store.OlapFactTable;
import kd.epm.eb.olap.service.biztemplate.CalcBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

/** Reads and calculates the cube's data; the facts are in the in-memory H2 database (OlapFactTable). */
public class OlapCommService {

    private static final OlapCommService INSTANCE = new OlapCommService();

    public static OlapCommService getInstance() {
        return INSTANCE;
    }

    /** The cells with data within the request's members. */
    public List<BGCell> queryList(QueryRequest request) {
        List<BGCell> cells = new ArrayList<>();
        for (Map.Entry<String, Object> e : OlapFactTable.query(request.getModelId(), request.getDatasetId(), request.getQueryInfo()).entrySet()) {
            BGCell cell = new BGCell();
            cell.setMemberMap(OlapFactTable.members(e.getKey()));
            cell.setValue(e.getValue());
            cells.add(cell);
        }
        return cells;
    }

    /** The cells with data within the request's members (the facts are stored on leaf members). */
    public List<BGCell> queryLeafList(QueryRequest request) {
        return queryList(request);
    }

    /** Runs the request's rules on its range and saves the results; the cells that changed. */
    public List<BGCell> calcAndSave(AlgoCalcRequest request) {
        return CalcBizTemplate.newInstance().doService(request);
    }
}
