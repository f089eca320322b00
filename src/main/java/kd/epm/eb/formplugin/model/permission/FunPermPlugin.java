package kd.epm.eb.formplugin.model.permission;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of the function-permission forms: the permission dimension's data (custom parameter
 * "FormShowParam_dimension"; DIM_EPM_MODEL is the models, epm_model) is listed in the entry
 * "orglist" (org_id, dim_num, dim_name), for the permissions to be given per row.
 */
public class FunPermPlugin extends AbstractFormPlugin {
    protected static final String ORG_LIST = "orglist";
    private static final String MODEL_DIMENSION = "DIM_EPM_MODEL";

    @Override
    public void afterCreateNewData(EventObject e) {
        Object dimension = getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if (!MODEL_DIMENSION.equals(dimension)) {
            return;
        }
        DynamicObjectCollection models = QueryServiceHelper.query("epm_model", "id,number,name", new QFilter[0], "number");
        getModel().deleteEntryData(ORG_LIST);
        if (models.isEmpty()) {
            return;
        }
        int[] rows = getModel().batchCreateNewEntryRow(ORG_LIST, models.size());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject model = models.get(i);
            getModel().setValue("org_id", model.getLong("id"), rows[i]);
            getModel().setValue("dim_num", model.getString("number"), rows[i]);
            getModel().setValue("dim_name", model.getString("name"), rows[i]);
        }
    }
}
