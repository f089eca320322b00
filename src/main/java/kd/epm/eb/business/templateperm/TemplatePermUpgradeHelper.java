package kd.epm.eb.business.templateperm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Brings a model's template permissions (eb_templateuser_entity) of the older form up to the
 * current one ("V2"): a permission given on an entity of a view keeps the view group of that view,
 * and its sign key (template!user!entity!viewgroup) names the view group.
 */
public class TemplatePermUpgradeHelper {

    private static final TemplatePermUpgradeHelper INSTANCE = new TemplatePermUpgradeHelper();

    private static final String VERSION = "V2";

    public static TemplatePermUpgradeHelper getInstance() {
        return INSTANCE;
    }

    /** Upgrades the model's permissions on an entity that are not yet of the current form. */
    public void upgradeModelTemplatePermData(Long modelId) {
        if (modelId == null || modelId == 0L) {
            return;
        }
        DynamicObject[] records = BusinessDataServiceHelper.load(TemplatePermServiceHelper.ENTITY,
                "id,templateid,userid,entityid,viewid,viewgroup,sign_key,version",
                new QFilter("modelid", "=", modelId).and("entityid", "!=", 0L).toArray());
        Map<Long, Long> viewGroupOfView = null;
        List<DynamicObject> upgraded = new ArrayList<>();
        for (DynamicObject record : records) {
            if (VERSION.equals(record.getString("version"))) {
                continue;
            }
            long viewGroupId = record.getLong("viewgroup");
            long viewId = record.getLong("viewid");
            if (viewGroupId == 0L && viewId != 0L) {
                if (viewGroupOfView == null) {
                    viewGroupOfView = TemplatePermQueryUtil.getViewToViewGroupMap(modelId);
                }
                Long group = viewGroupOfView.get(viewId);
                viewGroupId = group == null ? 0L : group;
                record.set("viewgroup", viewGroupId);
            }
            record.set("sign_key", record.getLong("templateid") + "!" + record.getLong("userid") + "!"
                    + record.getLong("entityid") + "!" + viewGroupId);
            record.set("version", VERSION);
            upgraded.add(record);
        }
        if (!upgraded.isEmpty()) {
            SaveServiceHelper.save(upgraded.toArray(new DynamicObject[0]));
        }
    }
}
