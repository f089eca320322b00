/*
 * Answers the Excel add-in's lookups of models, business models, dimensions, members, views,
 * properties, enumeration values and report scheme assignments, each taking a request map and
 * returning lists, maps or entity objects. Dimension and member data is read from the model's
 * cache through ModelCacheContext, while the other data is queried from its entities. Member lists
 * that honour permissions ask DimMembPermHelper for the permitted member ids, and the code treats
 * a null set as every member passing. The private helpers read the shared request keys and build
 * the common id, number, name record; no state is kept between calls.
 */
package kd.epm.eb.formplugin.excel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimPropertyEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDimensionViewEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelDynamicMemberEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelEnumValueEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelPermissionEntity;
import kd.epm.eb.formplugin.excel.excelEntity.ExcelRptSchemeAssignEntity;

/**
 * The models, business models, dimensions, members and views that the Excel add-in asks for. The
 * requests name the model (modelId), business model (bizModelId), data set (dataSetId), dimension
 * (dimNumber) and view (viewId); the members come from the model's cache.
 */
public class ExcelDimension {

    /** Whether the user may read any member of the dimension (none controlled: all). */
    public boolean hasDimPerm(Map<String, Object> param) {
        Set<Long> ids = DimMembPermHelper.getReadPermMembIds(dimNumber(param), modelId(param),
                IDUtils.toLong(param.get("bizModelId")), IDUtils.toLong(param.get("viewId")), true);
        // A null set gives true; an empty set means the dimension is controlled but nothing is
        // readable, so false; a set such as {5, 9} gives true.
        return ids == null || !ids.isEmpty();
    }

    /** The models of the application (appNum, by default eb), each with whether the user manages it. */
    public Object getModelList(Map<String, Object> param) {
        ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber((String) param.get("appNum"), null);
        // The ids of the models the user manages; each listed model is flagged by whether it is in
        // this set, not filtered by it.
        Set<Long> managed = ModelServiceHelper.getLimitedModelListByUser(app);
        List<Map<String, Object>> models = new ArrayList<>(8);
        // The listed models are those whose reporttype equals the application's index, sorted by
        // number.
        for (DynamicObject row : QueryServiceHelper.query("epm_model", "id,number,name",
                new QFilter("reporttype", "=", app.getIndex()).toArray(), "number")) {
            Map<String, Object> model = record(row);
            model.put("isAdmin", managed.contains(row.getLong("id")));
            models.add(model);
        }
        return models;
    }

    /**
     * The business model of the task the add-in works on: of its task list (taskListId), else of
     * its report scheme assignment (schemeAssignId).
     */
    public Object getBizScopeList(Map<String, Object> param) {
        Long bizModelId = null;
        // A zero id counts as not given; a task list id wins over a scheme assignment id when both
        // are present.
        long taskListId = IDUtils.toLong(param.get("taskListId"));
        long assignId = IDUtils.toLong(param.get("schemeAssignId"));
        if (taskListId != 0L) {
            DynamicObject taskList = QueryServiceHelper.queryOne("eb_tasklist", "bizmodel", new QFilter("id", "=", taskListId).toArray());
            // A task list or assignment that is not found leaves bizModelId null and the result
            // empty.
            bizModelId = taskList == null ? null : taskList.getLong("bizmodel");
        } else if (assignId != 0L) {
            DynamicObject assign = QueryServiceHelper.queryOne("eb_schemeassign", "bizrange", new QFilter("id", "=", assignId).toArray());
            bizModelId = assign == null ? null : assign.getLong("bizrange");
        }
        // The result holds at most the one business model with that id, as the same id, number,
        // name record the other lists use.
        List<Map<String, Object>> list = new ArrayList<>(1);
        if (bizModelId != null) {
            for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "id,number,name", new QFilter("id", "=", bizModelId).toArray())) {
                list.add(record(row));
            }
        }
        return list;
    }

    /** The business models of the model. */
    public Object getBizModelList(Map<String, Object> param) {
        List<Map<String, Object>> list = new ArrayList<>(8);
        for (DynamicObject row : QueryServiceHelper.query("eb_businessmodel", "id,number,name",
                new QFilter("model", "=", modelId(param)).toArray(), "number")) {
            list.add(record(row));
        }
        return list;
    }

    /** The dimensions of the business model. */
    public Object getBizModelDimensionList(Map<String, Object> param) {
        return dimensions(cache(param).getDimensionListByBusModel(IDUtils.toLong(param.get("bizModelId"))));
    }

    /**
     * A record of an entity (entity, id, its fields: selectFields, by default id,number,name); null
     * unless the user may view the entity on the model (modelId, appId) or manages the model.
     */
    public Object getDynamicObject(Map<String, Object> param) {
        String fields = param.get("selectFields") == null ? "id,number,name" : (String) param.get("selectFields");
        // A result of 0 from the item permission check is taken as no permission; being the
        // model's manager overrides it.
        if (FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), modelId(param), (String) param.get("appId"), (String) param.get("entity"), "47150e89000000ac") == 0
                && !ModelServiceHelper.isModelManager(modelId(param))) {
            return null;
        }
        // The entity name and field list come straight from the request, and the row is looked up
        // by id alone.
        return QueryServiceHelper.queryOne((String) param.get("entity"), fields,
                new QFilter("id", "=", IDUtils.toLong(param.get("id"))).toArray());
    }

    /** The members of the dimension (in the view, if one is named). */
    public List<ExcelDimMemberEntity> getMemberByModelId(Map<String, Object> param) {
        Dimension dimension = cache(param).getDimension(dimNumber(param));
        List<ExcelDimMemberEntity> list = new ArrayList<>(16);
        // An unknown dimension number gives an empty list rather than an error.
        if (dimension == null) {
            return list;
        }
        // Members come in the order getAllMembers gives for the requested view; each result also
        // carries the dimension's number.
        for (Member member : dimension.getAllMembers(IDUtils.toLong(param.get("viewId")))) {
            ExcelDimMemberEntity entity = new ExcelDimMemberEntity();
            entity.setId(member.getId());
            entity.setNumber(member.getNumber());
            entity.setName(member.getName());
            entity.setParentNumber(member.getParentNumber());
            entity.setDimNumber(dimension.getNumber());
            entity.setLeaf(member.isLeaf());
            entity.setLevel(member.getLevel());
            entity.setSeq(member.getSeq());
            list.add(entity);
        }
        return list;
    }

    /** Each scenario of the model (leaf members) with the leaf periods of the model's budget period dimension. */
    public Map<String, List<String>> getScenePeriodMap(Long modelId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Map<String, List<String>> map = new LinkedHashMap<>(8);
        Dimension scenario = cache.getDimension(SysDimensionEnum.Scenario.getNumber());
        Dimension period = cache.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
        // Without either system dimension the map stays empty.
        if (scenario == null || period == null) {
            return map;
        }
        List<String> periods = new ArrayList<>(16);
        // Periods are collected once; each scenario gets its own copy, so changing one scenario's
        // list leaves the others alone. Example: leaf scenarios S1, S2 and leaf periods P1, P2
        // give {S1: [P1, P2], S2: [P1, P2]}.
        for (Member member : period.getLeafMembers()) {
            periods.add(member.getNumber());
        }
        for (Member member : scenario.getLeafMembers()) {
            // The LinkedHashMap keeps scenarios in leaf order; a repeated scenario number would
            // replace the earlier entry.
            map.put(member.getNumber(), new ArrayList<>(periods));
        }
        return map;
    }

    /** The dimensions of the model (of the data set, if one is named). */
    public List<ExcelDimensionEntity> getDimensionByModelId(Map<String, Object> param) {
        long dataSetId = IDUtils.toLong(param.get("dataSetId"));
        IModelCacheHelper cache = cache(param);
        // A data set id of 0 means none was named, so every dimension of the model is returned.
        return dimensions(dataSetId == 0L ? cache.getDimensionList() : cache.getDimensionList(dataSetId));
    }

    /** The custom properties of the model's dimensions. */
    public List<ExcelDimPropertyEntity> getPropertyByModelId(Map<String, Object> param) {
        List<ExcelDimPropertyEntity> list = new ArrayList<>(8);
        // Sorted by dseq; dimension.number brings the owning dimension's number through the
        // reference in the same query.
        for (DynamicObject row : QueryServiceHelper.query("eb_customproperty", "id,number,name,dimension.number",
                new QFilter("model", "=", modelId(param)).toArray(), "dseq")) {
            ExcelDimPropertyEntity entity = new ExcelDimPropertyEntity();
            entity.setId(row.getLong("id"));
            entity.setNumber(row.getString("number"));
            entity.setName(row.getString("name"));
            entity.setDimNumber(row.getString("dimension.number"));
            list.add(entity);
        }
        return list;
    }

    /** The members of the dimension (in the view) that the user may read. */
    public List<ExcelDynamicMemberEntity> getDynamicOrStaticMembers(Map<String, Object> param) {
        String dimNumber = dimNumber(param);
        Long viewId = IDUtils.toLong(param.get("viewId"));
        Dimension dimension = cache(param).getDimension(dimNumber);
        List<ExcelDynamicMemberEntity> list = new ArrayList<>(16);
        if (dimension == null) {
            return list;
        }
        Set<Long> readable = DimMembPermHelper.getReadPermMembIds(dimNumber, modelId(param), IDUtils.toLong(param.get("bizModelId")), viewId, true);
        for (Member member : dimension.getAllMembers(viewId)) {
            // Unlike getMemberByModelId, only readable members are kept; a null set keeps them
            // all.
            if (readable == null || readable.contains(member.getId())) {
                ExcelDynamicMemberEntity entity = new ExcelDynamicMemberEntity();
                entity.setId(member.getId());
                entity.setNumber(member.getNumber());
                entity.setName(member.getName());
                entity.setParentNumber(member.getParentNumber());
                entity.setLeaf(member.isLeaf());
                list.add(entity);
            }
        }
        return list;
    }

    /** The views (management schemes) of the dimension, by default the organisation's. */
    public List<ExcelDimensionViewEntity> getCslSchemeByModelId(Map<String, Object> param) {
        // Without dimNumber the Entity dimension's views are listed, and that number is set on
        // each result.
        String dimNumber = param.get("dimNumber") == null ? SysDimensionEnum.Entity.getNumber() : dimNumber(param);
        List<ExcelDimensionViewEntity> list = new ArrayList<>(4);
        for (DynamicObject row : QueryServiceHelper.query("eb_dimensionview", "id,number,name",
                new QFilter("model", "=", modelId(param)).and("dimension.number", "=", dimNumber).toArray(), "number")) {
            ExcelDimensionViewEntity entity = new ExcelDimensionViewEntity();
            entity.setId(row.getLong("id"));
            entity.setNumber(row.getString("number"));
            entity.setName(row.getString("name"));
            entity.setDimNumber(dimNumber);
            list.add(entity);
        }
        return list;
    }

    /** The enumeration values of the model's metrics. */
    public List<ExcelEnumValueEntity> getEnumValueByModelId(Map<String, Object> param) {
        List<ExcelEnumValueEntity> list = new ArrayList<>(8);
        // Values are sorted by their enumeration number.
        for (DynamicObject row : QueryServiceHelper.query("eb_enumvalue", "id,enumnumber,enumname",
                new QFilter("model", "=", modelId(param)).toArray(), "enumnumber")) {
            ExcelEnumValueEntity entity = new ExcelEnumValueEntity();
            entity.setId(row.getLong("id"));
            entity.setEnumNumber(row.getString("enumnumber"));
            entity.setEnumName(row.getString("enumname"));
            list.add(entity);
        }
        return list;
    }

    /** Each member of the dimension (in the view) with the user's read and write permission on it. */
    public List<ExcelPermissionEntity> getUserPermissionMember(Map<String, Object> param) {
        String dimNumber = dimNumber(param);
        Long modelId = modelId(param);
        Long bizModelId = IDUtils.toLong(param.get("bizModelId"));
        Long viewId = IDUtils.toLong(param.get("viewId"));
        Dimension dimension = cache(param).getDimension(dimNumber);
        List<ExcelPermissionEntity> list = new ArrayList<>(16);
        if (dimension == null) {
            return list;
        }
        // Both permission sets are fetched once, before the loop, not per member.
        Set<Long> readable = DimMembPermHelper.getPermMembIds(dimNumber, modelId, bizModelId, viewId, DimMembPermType.READ, true);
        Set<Long> writable = DimMembPermHelper.getPermMembIds(dimNumber, modelId, bizModelId, viewId, DimMembPermType.WRITE, true);
        for (Member member : dimension.getAllMembers(viewId)) {
            ExcelPermissionEntity entity = new ExcelPermissionEntity();
            entity.setDimNumber(dimNumber);
            entity.setNumber(member.getNumber());
            entity.setWrite(writable == null || writable.contains(member.getId()));
            // Write implies read: a member in the write set but not the read set is still
            // readable. Example: read {1} and write {2} give member 1 read only, member 2 read and
            // write, and member 3 neither.
            entity.setRead(entity.isWrite() || readable == null || readable.contains(member.getId()));
            list.add(entity);
        }
        return list;
    }

    /** The view of each dimension that the data set's business model uses. */
    public Map<String, Long> getViewByDataSet(long dataSetId) {
        // Only the data set's model is read from the entity; the views come from that model's
        // cache.
        DynamicObject dataSet = QueryServiceHelper.queryOne("eb_dataset", "model", new QFilter("id", "=", dataSetId).toArray());
        if (dataSet == null) {
            // An unknown data set gives an empty map.
            return new LinkedHashMap<>(0);
        }
        return ModelCacheContext.getOrCreate(dataSet.getLong("model")).getViewsByDataSet(dataSetId);
    }

    /** The assignments of the model's report schemes (of one scheme, if schemeId is given). */
    public List<ExcelRptSchemeAssignEntity> getSchemeAssigns(Map<String, Object> param) {
        // Assignments are matched to the model through their scheme.
        QFilter filter = new QFilter("scheme.model", "=", modelId(param));
        long schemeId = IDUtils.toLong(param.get("schemeId"));
        // A zero schemeId adds no condition, so every scheme of the model counts.
        if (schemeId != 0L) {
            filter.and("scheme", "=", schemeId);
        }
        List<ExcelRptSchemeAssignEntity> list = new ArrayList<>(8);
        // bizrange holds the business model id, which is handed back as bizModelId.
        for (DynamicObject row : QueryServiceHelper.query("eb_schemeassign", "id,scheme,scheme.name,year,version,datatype,bizrange",
                filter.toArray())) {
            ExcelRptSchemeAssignEntity entity = new ExcelRptSchemeAssignEntity();
            entity.setId(row.getLong("id"));
            entity.setSchemeId(row.getLong("scheme"));
            entity.setSchemeName(row.getString("scheme.name"));
            entity.setYearId(row.getLong("year"));
            entity.setVersionId(row.getLong("version"));
            entity.setDataTypeId(row.getLong("datatype"));
            entity.setBizModelId(row.getLong("bizrange"));
            list.add(entity);
        }
        return list;
    }

    private static List<ExcelDimensionEntity> dimensions(List<Dimension> dimensions) {
        List<ExcelDimensionEntity> list = new ArrayList<>(16);
        // A null dimension list gives an empty list, so callers always get a list.
        if (dimensions == null) {
            return list;
        }
        for (Dimension dimension : dimensions) {
            ExcelDimensionEntity entity = new ExcelDimensionEntity();
            entity.setId(dimension.getId());
            entity.setNumber(dimension.getNumber());
            entity.setName(dimension.getName());
            entity.setShortNumber(dimension.getShortNumber());
            entity.setSeq(dimension.getSeq());
            list.add(entity);
        }
        return list;
    }

    private static Map<String, Object> record(DynamicObject row) {
        // The LinkedHashMap keeps the keys in id, number, name order.
        Map<String, Object> record = new LinkedHashMap<>(4);
        record.put("id", row.getLong("id"));
        record.put("number", row.getString("number"));
        record.put("name", row.getString("name"));
        return record;
    }

    private static Long modelId(Map<String, Object> param) {
        return IDUtils.toLong(param.get("modelId"));
    }

    private static String dimNumber(Map<String, Object> param) {
        return (String) param.get("dimNumber");
    }

    private static IModelCacheHelper cache(Map<String, Object> param) {
        // Every method that needs dimensions or members resolves the cache here from the request's
        // modelId.
        return ModelCacheContext.getOrCreate(modelId(param));
    }
}
