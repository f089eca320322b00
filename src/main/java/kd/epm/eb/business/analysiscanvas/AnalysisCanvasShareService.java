/*
 * Deletes canvas share records in one batch and finds the canvas a share record points to, both
 * against eb_analysiscanvas_share; callers share a single stateless instance.
 */
package kd.epm.eb.business.analysiscanvas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Share records of the canvases (entity eb_analysiscanvas_share).
 */
public class AnalysisCanvasShareService {

    private static final AnalysisCanvasShareService INSTANCE = new AnalysisCanvasShareService();

    public static AnalysisCanvasShareService getInstance() {
        return INSTANCE;
    }

    /** Deletes the share records. */
    public void delete(Object[] shareIds) {
        // A null or empty array returns before any delete, so no "in" filter is ever built without
        // values.
        if (shareIds == null || shareIds.length == 0) {
            return;
        }
        DeleteServiceHelper.delete(AnalysisCanvasConstants.ENTITY_SHARE, new QFilter[]{new QFilter("id", "in", shareIds)});
    }

    /** The canvas a share record shares, or 0. */
    public Long queryCanvasId(Long shareId) {
        // Only id and canvas are read, and a missing record maps to 0L rather than null, so
        // callers test against 0L.
        DynamicObject row = QueryServiceHelper.queryOne(AnalysisCanvasConstants.ENTITY_SHARE, "id,canvas",
                new QFilter[]{new QFilter("id", "=", shareId)});
        return row == null ? 0L : row.getLong("canvas");
    }
}
