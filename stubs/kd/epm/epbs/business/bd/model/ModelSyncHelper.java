// Stand-in for the suite's shared services: keeps the suite's list of models (entity epbs_model) in step with a product's model.
package kd.epm.epbs.business.bd.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ModelSyncHelper {
    private static final String ENTITY = "epbs_model";

    /** Writes the model (number, name and the given report type) to the suite's list of models. */
    public static void saveEpbsModel(Long modelId, String reportType) {
        if (modelId == null) {
            return;
        }
        DynamicObject model = QueryServiceHelper.queryOne("epm_model", "id,number,name",
                new QFilter("id", "=", modelId).toArray());
        if (model == null) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "id,model,number,name,reporttype",
                new QFilter("model", "=", modelId).toArray());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", modelId);
        }
        row.set("number", model.getString("number"));
        row.set("name", model.getString("name"));
        row.set("reporttype", reportType);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
