package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.olap.impl.store.OlapFactTable;

/**
 * The data source of the model's cubes (epm_model; its facts in OlapFactTable).
 */
public class OlapServiceHelper {
    private OlapServiceHelper() {
    }

    /** Whether the model's cube data source answers: the model is stored and its facts can be read. */
    public static boolean checkIsOnlineByCube(Long modelId) {
        if (modelId == null || !QueryServiceHelper.exists("epm_model", new QFilter("id", "=", modelId).toArray())) {
            return false;
        }
        try {
            OlapFactTable.ensureTable();
            try (DataSet ds = DB.queryDataSet("checkIsOnlineByCube", DBRoute.of("epm"),
                    "select count(1) from " + OlapFactTable.TABLE + " where fmodelid = ?", modelId)) {
                return ds.hasNext();
            }
        } catch (RuntimeException e) {
            return false;
        }
    }
}
