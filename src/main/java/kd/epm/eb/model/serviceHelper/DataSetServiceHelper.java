package kd.epm.eb.model.serviceHelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The data sets of a model (eb_dataset).
 */
public class DataSetServiceHelper {
    private DataSetServiceHelper() {
    }

    /** The model's data sets by id. */
    public static Map<Object, DynamicObject> loadDatasets(Long modelId) {
        return BusinessDataServiceHelper.loadFromCache("eb_dataset", "id,number,name,model,businessmodel",
                new QFilter("model", "=", modelId).toArray());
    }
}
