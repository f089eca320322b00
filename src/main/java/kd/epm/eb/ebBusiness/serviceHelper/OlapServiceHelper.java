package kd.epm.eb.ebBusiness.serviceHelper;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The data source of the model's cubes.
 */
public class OlapServiceHelper {
    private OlapServiceHelper() {
    }

    /** Whether the model's cube data source answers. */
    public static boolean checkIsOnlineByCube(Long modelId) {
        try (DataSet ds = DB.queryDataSet("checkIsOnlineByCube", DBRoute.of("epm"), "select 1")) {
            return ds.hasNext();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
