/*
 * Collects, per dimension number, the member numbers that an exported record depends on.
 * getTemplateDimMap parses template JSON and walks its viewpoint, page and row/column partition
 * entries. getFormulaAcc reads the formula member JSON of a business rule's rows.
 * getExamineRelationTemplate finds the template ids in a check rule's formula and feeds each
 * template back through getTemplateDimMap. The two adders write into the caller's map, so results
 * from several records can accumulate in one map; sets drop repeated members.
 */
package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.business.examine.ExamineServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.olap.impl.bizrule.entity.FormulaMemberDto;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * The dimension members that an exported record uses, by dimension number: the members of a
 * template (viewpoint, page and row/column areas), of a business rule's formula members, and of
 * the templates that a check rule is related to.
 */
public class DataModelExportService {
    /**
     * Holds no fields, so one eagerly built instance serves all callers.
     */
    private static final DataModelExportService INSTANCE = new DataModelExportService();

    public static DataModelExportService getInstance() {
        return INSTANCE;
    }

    /** The members of a template, under its id; an empty map when its data is not a template. */
    public Map<Long, Map<String, Set<String>>> getTemplateDimMap(Long tempId, String tempType, String tempData, Long modelId) {
        // Capacity 1 because the map holds at most the one template's entry.
        Map<Long, Map<String, Set<String>>> tempDimMap = new HashMap<>(1);
        // An empty string is not parsed at all; a null parse result also yields the empty map, and
        // callers must expect the id to be missing.
        ITemplateModel templateModel = StringUtils.isEmpty(tempData) ? null : TemplateModelJSONUtil.parseITemplateModel(tempData);
        if (templateModel == null) {
            return tempDimMap;
        }
        Map<String, Set<String>> dimMap = new HashMap<>(16);
        // A viewpoint entry gives one member, while page and partition entries give a list of
        // members.
        if (templateModel.getViewpointmembentry() != null) {
            for (IViewPointDimensionEntry entry : templateModel.getViewpointmembentry()) {
                addMember(dimMap, entry.getDimension().getNumber(), entry.getMember());
            }
        }
        if (templateModel.getPagemembentry() != null) {
            for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
                for (IDimensionMember member : entry.getMembers()) {
                    addMember(dimMap, entry.getDimension().getNumber(), member);
                }
            }
        }
        if (templateModel.getPartitionSetting() != null) {
            // Row and column partitions are walked in the same way, so they are merged into one
            // list; addAll skips a null side.
            List<RowColPartition> partitions = new ArrayList<>(16);
            addAll(partitions, templateModel.getPartitionSetting().getRowPartition());
            addAll(partitions, templateModel.getPartitionSetting().getColPartition());
            for (RowColPartition partition : partitions) {
                for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {
                    for (IDimensionMember member : entry.getMembers()) {
                        addMember(dimMap, entry.getDimension().getNumber(), member);
                    }
                }
            }
        }
        // Stored even when nothing was found, so a parsed template yields an empty inner map
        // rather than a missing key. Example: viewpoint D1=A plus page D1 with members A and B
        // gives {tempId: {D1: [A, B]}}.
        tempDimMap.put(tempId, dimMap);
        return tempDimMap;
    }

    /**
     * Adds the members of a business rule's formulas, variables left out: its rows in
     * t_eb_bizruleformulaacc hold each formula member's conditions as FormulaMemberDto JSON in
     * fdimenstionjsonfix (fmemberkey is the member's key in the formula text).
     */
    public void getFormulaAcc(Map<String, Set<String>> dimMap, long ruleId, Long modelId) {
        // The table and relation field come from the enum; the rule id is bound as a parameter
        // rather than joined into the text.
        String sql = "select fdimenstionjsonfix from " + DataModelTransEnum.bizrulesetacc.getTableName() + " where "
                + DataModelTransEnum.bizrulesetacc.getRelationField() + " = ?";
        // The try-with-resources block closes the DataSet even when the JSON parsing throws.
        try (DataSet rows = DB.queryDataSet(getClass().getName(), BgFormConstant.DBROUTE, sql, new Object[] {ruleId})) {
            for (Row row : rows) {
                String json = row.getString("fdimenstionjsonfix");
                if (StringUtils.isBlank(json)) {
                    continue;
                }
                for (FormulaMemberDto member : JSON.parseArray(json, FormulaMemberDto.class)) {
                    // Variables are dropped, as are entries with no dimension or member number, so
                    // only concrete members reach dimMap.
                    if (!member.getVariable() && member.getDimNumber() != null && member.getNumber() != null) {
                        dimMap.computeIfAbsent(member.getDimNumber(), k -> new HashSet<>(16)).add(member.getNumber());
                    }
                }
            }
        }
    }

    /** Adds the members of the templates that a check rule's formula refers to ("#id" in its references). */
    public void getExamineRelationTemplate(Map<String, Set<String>> dimMap, long examineId, Long modelId) {
        DynamicObject examine = QueryServiceHelper.queryOne(DataModelTransEnum.examine.getFormID(), "formula",
                new QFilter("id", "=", examineId).toArray());
        // When no check rule has this id, dimMap stays as it was.
        if (examine == null) {
            return;
        }
        List<String> references = new ArrayList<>(16);
        ExamineServiceHelper.findMembInfoStr(references, examine.getString("formula"));
        Set<Long> templateIds = new HashSet<>(4);
        for (String reference : references) {
            // Each reference is split on commas, and a trimmed item starting with "#" names a
            // template; e.g. "D1, #123" yields id 123. The text after "#" must be numeric, or
            // Long.valueOf throws.
            for (String item : reference.split(",")) {
                if (item.trim().startsWith("#")) {
                    templateIds.add(Long.valueOf(item.trim().substring(1)));
                }
            }
        }
        // Returning here avoids a query with an empty "in" list.
        if (templateIds.isEmpty()) {
            return;
        }
        // Fetches every referenced template in one query.
        for (DynamicObject template : QueryServiceHelper.query(DataModelTransEnum.templateentity.getFormID(), "id,data,templatetype",
                new QFilter("id", "in", templateIds).toArray())) {
            Long tempId = template.getLong("id");
            Map<String, Set<String>> tempDims = getTemplateDimMap(tempId, template.getString("templatetype"),
                    template.getString("data"), modelId).get(tempId);
            // Null when the template's data is empty or does not parse.
            if (tempDims != null) {
                // Merges by union, so members already gathered for the rule are kept.
                tempDims.forEach((dim, members) -> dimMap.computeIfAbsent(dim, k -> new HashSet<>(16)).addAll(members));
            }
        }
    }

    private static void addMember(Map<String, Set<String>> dimMap, String dimNumber, IDimensionMember member) {
        // Skips entries whose dimension, member or member number is missing rather than storing
        // nulls.
        if (dimNumber != null && member != null && member.getNumber() != null) {
            dimMap.computeIfAbsent(dimNumber, k -> new HashSet<>(16)).add(member.getNumber());
        }
    }

    private static void addAll(List<RowColPartition> partitions, List<RowColPartition> more) {
        // A template may lack row or column partitions, so a null list adds nothing.
        if (more != null) {
            partitions.addAll(more);
        }
    }
}
