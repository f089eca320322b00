package kd.epm.eb.formplugin.dataModelTrans.specialfeild;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

/**
 * Analysis canvases (t_eb_analysiscanvas) are matched by id within one model only: a canvas is
 * updated in place when the import goes back into the model it came from; into another model it
 * is added under a new id.
 */
public class DMSpecialFieldExecAnalysisCanvas {
    private static final DMSpecialFieldExecAnalysisCanvas INSTANCE = new DMSpecialFieldExecAnalysisCanvas();

    public static DMSpecialFieldExecAnalysisCanvas getInstance() {
        return INSTANCE;
    }

    public boolean checkSameModelId(DataModelInnerParam innerParam) {
        DataModelImportParam importParam = innerParam.getImportParam();
        return importParam.getFromModelID() != null && importParam.getFromModelID().equals(importParam.getToModelID());
    }
}
