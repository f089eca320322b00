/*
 * Gives one shared instance whose getTemplateDimMap parses a template's JSON, gets the member
 * numbers it uses per dimension from the export service, and keeps only the dimensions listed on
 * the dataset's entries. The kept dimensions are then keyed by the view the template assigns each
 * one. An empty or unparsed template yields an empty map, not null.
 */
package kd.epm.eb.formplugin.sonmodel.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.exportmodel.service.DataModelExportService;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;

/**
 * Services of main-sub models: what the records shared with sub models refer to.
 */
public class MainSubModelService {
    /**
     * Built eagerly; the class holds no other fields, so every caller shares this one object.
     */
    private static final MainSubModelService INSTANCE = new MainSubModelService();

    public static MainSubModelService getInstance() {
        return INSTANCE;
    }

    /**
     * The members that a template uses, by dimension number and then by the view the template
     * shows the dimension in (0 for none); only the dimensions of its dataset (eb_dataset) count.
     */
    public Map<String, Map<Long, Collection<String>>> getTemplateDimMap(String tempData, long datasetId) {
        Map<String, Map<Long, Collection<String>>> dimMap = new HashMap<>(16);
        ITemplateModel templateModel = StringUtils.isEmpty(tempData) ? null : TemplateModelJSONUtil.parseITemplateModel(tempData);
        if (templateModel == null) {
            return dimMap;
        }
        // The export service is called with key 0L, and its result is read back under that same
        // key, giving member numbers by dimension number.
        Map<String, Set<String>> members = DataModelExportService.getInstance().getTemplateDimMap(0L, null, tempData, null).get(0L);
        Set<String> datasetDims = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_dataset", "entryentity.datasetdim.number",
                new QFilter("id", "=", datasetId).toArray())) {
            datasetDims.add(row.getString("entryentity.datasetdim.number"));
        }
        // Dataset rows without a dimension entry give a null number; dropping it leaves the set
        // empty when the dataset lists no dimensions.
        datasetDims.remove(null);
        Map<String, Long> views = templateModel.getDimemsionViews();
        for (Map.Entry<String, Set<String>> dim : members.entrySet()) {
            // An empty set filters nothing. With dataset dimensions {Entity, Account} and template
            // members for Entity, Account and Period, Period is skipped.
            if (!datasetDims.isEmpty() && !datasetDims.contains(dim.getKey())) {
                continue;
            }
            // Falls back to 0L when the template has no views map or no view for this dimension.
            // For example, Entity shown in view 123 gives {Entity: {123: members}}.
            Long viewId = views == null || views.get(dim.getKey()) == null ? 0L : views.get(dim.getKey());
            // Each dimension key occurs once in members, so each inner map ends up with a single
            // view entry.
            dimMap.computeIfAbsent(dim.getKey(), k -> new HashMap<>(4)).put(viewId, dim.getValue());
        }
        return dimMap;
    }
}
