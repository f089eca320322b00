package kd.epm.eb.formplugin.excel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelUserInfoEntity;

/**
 * The user, the licence, the versions and the function permissions that the Excel add-in asks the
 * server for. The add-in's client packages are kept in epm_clientpackage (version, number, name,
 * url).
 */
public class ExcelSystem {

    /** The application and business object whose licence the add-in needs. */
    static final String LICENSE_APP = "bgm";
    static final String LICENSE_BIZOBJ = "bgm_rptpreparation";

    /** The current user, and whether the user manages the model. */
    public ExcelUserInfoEntity getUserInfo(long modelId) {
        ExcelUserInfoEntity info = new ExcelUserInfoEntity();
        Long userId = UserUtils.getUserId();
        info.setId(userId);
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "number,name", new QFilter("id", "=", userId).toArray());
        if (user != null) {
            info.setNumber(user.getString("number"));
            info.setName(user.getString("name"));
        }
        info.setModelManager(ModelServiceHelper.isModelManager(modelId));
        return info;
    }

    /** The user's licence for filling reports in the add-in. */
    public LicenseCheckResult checkLicense() {
        return LicenseServiceHelper.checkByAppAndBizObj(LICENSE_APP, LICENSE_BIZOBJ, UserUtils.getUserId());
    }

    /** The product's version and the version of the server's add-in API. */
    public Map<String, String> getEpmServerVersion() {
        Map<String, String> versions = new LinkedHashMap<>(2);
        versions.put("productVersion", LicenseServiceHelper.getProductVersion());
        versions.put("version", getVersion());
        return versions;
    }

    /** The client package of the add-in for the version asked for (version). */
    public DynamicObject getEpmClientPackageInfoByVersion(Map<String, Object> param) {
        return QueryServiceHelper.queryOne("epm_clientpackage", "id,version,number,name,url",
                new QFilter("version", "=", String.valueOf(param.get("version"))).toArray());
    }

    /** The version of the server's add-in API: the newest client package's version, or the product's. */
    public String getVersion() {
        List<DynamicObject> packages = QueryServiceHelper.query("epm_clientpackage", "version", new QFilter[0], "version desc");
        return packages.isEmpty() ? LicenseServiceHelper.getProductVersion() : packages.get(0).getString("version");
    }

    /**
     * For each business object (entities, in the application appId) whether the user holds the
     * permission item (permItemId, none: any) on the model: 1 or 0.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Integer> getEPMPermMap(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelId"));
        String appId = (String) param.get("appId");
        String permItemId = (String) param.get("permItemId");
        Map<String, Integer> perms = new LinkedHashMap<>(8);
        List<String> entities = (List<String>) param.get("entities");
        if (entities != null) {
            for (String entity : entities) {
                perms.put(entity, PermissionServiceHelper.checkPermission(UserUtils.getUserId(), "DIM_EPM_MODEL", modelId, appId, entity, permItemId));
            }
        }
        return perms;
    }
}
