/*
 * Loads one canvas by id from eb_analysiscanvas into an AnalysisCanvas with its number, name, save
 * status and model; callers share a single stateless instance.
 */
package kd.epm.eb.business.analysiscanvas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;

/**
 * Canvases of the analysis (entity eb_analysiscanvas).
 */
public class AnalysisCanvasService {

    private static final AnalysisCanvasService INSTANCE = new AnalysisCanvasService();

    public static AnalysisCanvasService getInstance() {
        return INSTANCE;
    }

    /** The canvas of an id, or null. */
    public AnalysisCanvas load(Long id) {
        DynamicObject row = QueryServiceHelper.queryOne(AnalysisCanvasConstants.ENTITY_CANVAS, "id,number,name,status,model",
                new QFilter[]{new QFilter("id", "=", id)});
        if (row == null) {
            return null;
        }
        AnalysisCanvas canvas = new AnalysisCanvas();
        canvas.setId(row.getLong("id"));
        canvas.setNumber(row.getString("number"));
        canvas.setName(row.getString("name"));
        // The status stays the stored code text, so compare it with
        // AnalysisCanvasConstants.Status.getValue(), for example "1" for a saved canvas.
        canvas.setStatus(row.getString("status"));
        // The model reference comes back from the query as the model's id.
        canvas.setModelId(row.getLong("model"));
        return canvas;
    }
}
