package kd.epm.eb.formplugin.report.mob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.spread.template.BgTemplate;

/**
 * The mobile display settings of templates (eb_mobreportconfig: the template and its settings as
 * gzipped, Base64 JSON) and how a cell of the mobile report names its members.
 */
public final class MobReportHelper {

    public static final String CONFIG_ENTITY = "eb_mobreportconfig";
    /** The page cache value that says the settings were removed. */
    public static final String CLEAR = "clear";

    private MobReportHelper() {
    }

    /** Removes the mobile settings of these templates. */
    public static void deleteConfig(List<Long> templateIds) {
        if (templateIds == null || templateIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(CONFIG_ENTITY, new QFilter("template", "in", templateIds).toArray());
    }

    /**
     * Keeps the mobile settings of the template (the JSON the settings page left in the page
     * cache); "clear" removes them, nothing leaves them as they are.
     */
    public static void saveConfig(BgTemplate template, String configJson, IModelCacheHelper modelCacheHelper) {
        if (template == null || template.getId() == null || configJson == null || configJson.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>(1);
        ids.add(template.getId());
        if (CLEAR.equals(configJson)) {
            deleteConfig(ids);
            return;
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle(CONFIG_ENTITY, "id,template,mobconfig",
                new QFilter("template", "=", template.getId()).toArray());
        if (config == null) {
            config = BusinessDataServiceHelper.newDynamicObject(CONFIG_ENTITY);
            config.set("template", template.getId());
        }
        config.set("mobconfig", GZIPUtils.zipAndBase64(configJson));
        SaveServiceHelper.save(new DynamicObject[] {config});
    }

    /**
     * What a cell of the mobile report shows: the names of its members in the order of the
     * dimensions, joined by "/" (a member not found shows its number).
     */
    public static String getMemberDisplay(IModelCacheHelper modelCacheHelper, String[] orderedDimNumbers,
            Map<String, String> memNumbers, Long bizModelId) {
        List<String> names = new ArrayList<>(orderedDimNumbers == null ? 0 : orderedDimNumbers.length);
        if (orderedDimNumbers == null || memNumbers == null) {
            return "";
        }
        for (String dimNumber : orderedDimNumbers) {
            String number = memNumbers.get(dimNumber);
            if (number == null) {
                continue;
            }
            Member member = null;
            if (modelCacheHelper != null) {
                Long viewId = bizModelId == null ? null : modelCacheHelper.getViewByBusModelAndDimNumber(bizModelId, dimNumber);
                member = modelCacheHelper.getMember(dimNumber, viewId, number);
            }
            names.add(member != null && member.getName() != null ? member.getName() : number);
        }
        return String.join("/", names);
    }
}
