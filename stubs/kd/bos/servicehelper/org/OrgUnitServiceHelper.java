// Stand-in for the host platform: organisations, from the store (entity "bos_org"; "company" is an org's company id).
package kd.bos.servicehelper.org;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.launcher.DataStore;

public class OrgUnitServiceHelper {
    /** The company of an organisation, as its record (an org without "company" is its own company); null if unknown. */
    public static Map<String, Object> getCompanyfromOrg(Long orgId) {
        Map<String, Object> org = DataStore.byId("bos_org", orgId);
        if (org == null) {
            return null;
        }
        Object companyId = org.get("company");
        Map<String, Object> company = companyId == null ? org : DataStore.byId("bos_org", companyId);
        return company == null ? null : new LinkedHashMap<>(company);
    }
}
