/*
 * Loads one canvas sandbox by id from eb_analysiscanvas_box into an AnalysisCanvasBox with its id,
 * canvas, name and isbase flag; callers share a single stateless instance.
 */
package kd.epm.eb.business.analysiscanvas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;

/**
 * Sandboxes of the canvases (entity eb_analysiscanvas_box).
 */
public class AnalysisCanvasBoxService {

    /**
     * The class has no fields of its own, so one shared instance serves every caller.
     */
    private static final AnalysisCanvasBoxService INSTANCE = new AnalysisCanvasBoxService();

    public static AnalysisCanvasBoxService getInstance() {
        return INSTANCE;
    }

    /** The box of an id, or null. */
    public AnalysisCanvasBox load(Long id) {
        DynamicObject row = QueryServiceHelper.queryOne(AnalysisCanvasConstants.ENTITY_BOX, "id,canvas,name,isbase",
                new QFilter[]{new QFilter("id", "=", id)});
        if (row == null) {
            return null;
        }
        AnalysisCanvasBox box = new AnalysisCanvasBox();
        box.setId(row.getLong("id"));
        box.setCanvasId(row.getLong("canvas"));
        box.setName(row.getString("name"));
        // isbase marks the read-only base box that ModelHelper.isBaseBox tests.
        box.setBase(row.getBoolean("isbase"));
        return box;
    }
}
