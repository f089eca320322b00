package kd.epm.eb.olap.analysiscanvas.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;

/**
 * The analysis cubes of the canvases (eb_analysiscanvas_dataset: canvas, box, dataset, number,
 * seq): a box calculates into a cube of its own for each data set it reads.
 */
public class AnalysisCubeService {
    static final String ENTITY = "eb_analysiscanvas_dataset";

    /** The analysis cube of the data set in the canvas' box; made (the box's next) when it has none yet. */
    public AnalysisCanvasDataset getAnalysisDataset(Long canvasId, Long boxId, Long datasetId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "id,number,seq", new QFilter("canvas", "=", canvasId)
                .and("box", "=", boxId).and("dataset", "=", datasetId).toArray());
        if (row != null) {
            return new AnalysisCanvasDataset(row.getLong("id"), row.getString("number"), row.getInt("seq"));
        }
        int seq = QueryServiceHelper.query(ENTITY, "id", new QFilter("canvas", "=", canvasId).and("box", "=", boxId).toArray()).size() + 1;
        DynamicObject cube = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        long id = DB.genGlobalLongId();
        String number = "AC" + boxId + "_" + seq;
        cube.set("id", id);
        cube.set("canvas", canvasId);
        cube.set("box", boxId);
        cube.set("dataset", datasetId);
        cube.set("number", number);
        cube.set("seq", seq);
        SaveServiceHelper.save(new DynamicObject[]{cube});
        return new AnalysisCanvasDataset(id, number, seq);
    }

    private static final AnalysisCubeService INSTANCE = new AnalysisCubeService();

    public static AnalysisCubeService getInstance() {
        return INSTANCE;
    }
}
