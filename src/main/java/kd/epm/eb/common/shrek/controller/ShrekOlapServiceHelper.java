package kd.epm.eb.common.shrek.controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.impl.store.OlapFactConnection;
import kd.epm.eb.olap.impl.store.OlapFactTable;

/**
 * 多维数据库（OLAP 引擎）的服务入口。引擎是否启用由系统属性 epm.shrek.start 配置（默认不启用）。
 */
public class ShrekOlapServiceHelper {
    static final String START_PROPERTY = "epm.shrek.start";

    /** OLAP 引擎是否启用 */
    public static boolean isStartShrek() {
        return Boolean.getBoolean(START_PROPERTY);
    }

    /** 体系的成员变动是否要同步到 OLAP 引擎：引擎启用且体系存在 */
    public static boolean needDMLOlap(DynamicObject model) {
        return model != null && isStartShrek();
    }

    /**
     * Reads the stored cells of the data set (the OLAP facts) that pass the command's filters: a
     * row per cell, its value (the command's measure) first, then its member of each of the
     * command's dimensions; cells without a value left out when the command excludes them, no more
     * rows than its top. The store keeps the cells as written, so there is nothing aggregated to add
     * (hasAgg).
     */
    public static ShrekOlapReader queryReader(Model model, Dataset dataset, SelectCommandInfo command, boolean hasAgg, LogStats stats) {
        Map<String, List<String>> scope = new LinkedHashMap<>();
        command.getFilters().forEach((dimension, members) -> scope.put(dimension, Arrays.asList(members)));
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, Object> cell : OlapFactTable.query(model.getId(), dataset.getId(), scope).entrySet()) {
            if (command.isExcludeNull() && cell.getValue() == null) {
                continue;
            }
            if (command.getTop() > 0 && rows.size() >= command.getTop()) {
                break;
            }
            Map<String, String> members = OlapFactTable.members(cell.getKey());
            Object[] row = new Object[command.getDims().size() + 1];
            row[0] = cell.getValue();
            for (int i = 0; i < command.getDims().size(); i++) {
                row[i + 1] = members.get(command.getDims().get(i));
            }
            rows.add(row);
        }
        if (stats != null) {
            stats.addInfo("queryReader " + dataset.getNumber() + ": " + rows.size() + " rows");
        }
        return new ShrekOlapReader(rows);
    }

    /**
     * Writes cells to the data set: each row added is the value, then its member of each of the
     * dimensions in order; the cells are stored when the writer closes.
     */
    public static IShrekSave saveData(Model model, Dataset dataset, String[] dimNumbers, Map<String, String> idCodes) {
        Map<Map<String, String>, Object> cells = new LinkedHashMap<>();
        return new IShrekSave() {
            @Override
            public void addValues(Object[] values) {
                Map<String, String> members = new LinkedHashMap<>();
                for (int i = 0; i < dimNumbers.length; i++) {
                    members.put(dimNumbers[i], values[i + 1] == null ? null : values[i + 1].toString());
                }
                cells.put(members, values[0]);
            }

            @Override
            public void close() {
                if (!cells.isEmpty()) {
                    OlapFactTable.save(model.getId(), dataset.getId(), cells);
                }
            }
        };
    }

    /** The cubes built: one row per data set of a model, with its number and its dimensions (numbers joined by ","). */
    static final String CUBE_TABLE = "t_eb_olapcube";
    private static final DBRoute ROUTE = DBRoute.of("epm");

    /** Whether the cube of the data set has been created. */
    public static boolean existCube(Model model, Dataset dataset) {
        ensureCubeTable();
        try (DataSet rows = DB.queryDataSet("olapcube", ROUTE, "SELECT fnumber FROM " + CUBE_TABLE
                + " WHERE fmodelid = ? AND fdatasetid = ?", model.getId(), dataset.getId())) {
            return rows.hasNext();
        }
    }

    /** Creates the cube of the data set with the dimensions that the model gives it. */
    public static void createCube(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        ensureCubeTable();
        DB.execute(ROUTE, "INSERT INTO " + CUBE_TABLE + " (fmodelid, fdatasetid, fnumber, fdimensions) VALUES (?, ?, ?, ?)",
                model.getId(), dataset.getId(), dataset.getCubeNumber(), cubeDimensions(dataset, modelCacheHelper));
    }

    /**
     * Brings the cube of the data set to the dimensions that the model now gives it; with the
     * config's delOlapMember the cells of dimensions the cube no longer has are deleted.
     */
    public static void updateCube(Model model, Dataset dataset, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        ensureCubeTable();
        String dimensions = cubeDimensions(dataset, modelCacheHelper);
        DB.execute(ROUTE, "UPDATE " + CUBE_TABLE + " SET fnumber = ?, fdimensions = ? WHERE fmodelid = ? AND fdatasetid = ?",
                dataset.getCubeNumber(), dimensions, model.getId(), dataset.getId());
        if (config != null && config.isDelOlapMember()) {
            List<String> kept = Arrays.asList(dimensions.split(","));
            List<Map<String, String>> dropped = new ArrayList<>();
            for (String key : OlapFactTable.query(model.getId(), dataset.getId(), new LinkedHashMap<>()).keySet()) {
                Map<String, String> members = OlapFactTable.members(key);
                if (!kept.containsAll(members.keySet())) {
                    dropped.add(members);
                }
            }
            for (Map<String, String> members : dropped) {
                Map<String, List<String>> scope = new LinkedHashMap<>();
                members.forEach((dimension, member) -> scope.put(dimension, Arrays.asList(member)));
                OlapFactTable.delete(model.getId(), dataset.getId(), scope);
            }
        }
    }

    private static String cubeDimensions(Dataset dataset, IModelCacheHelper modelCacheHelper) {
        List<String> numbers = new ArrayList<>();
        for (Dimension dimension : modelCacheHelper.getDimensionList(dataset.getId())) {
            numbers.add(dimension.getNumber());
        }
        return String.join(",", numbers);
    }

    private static void ensureCubeTable() {
        DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS " + CUBE_TABLE + " (fmodelid BIGINT NOT NULL, fdatasetid BIGINT NOT NULL, "
                + "fnumber VARCHAR(200), fdimensions VARCHAR(4000), PRIMARY KEY (fmodelid, fdatasetid))");
    }

    /** Whether the data sets hold a cell of any of the members of the dimension. */
    public static boolean existCubeData(Model model, List<Dataset> datasets, String dimNumber, Set<String> members) {
        return !getExistDataMemberByAll(model, datasets, dimNumber, members).isEmpty();
    }

    /** The members of the dimension (among those given) that a cell of the data sets is stored on. */
    public static Set<String> getExistDataMemberByAll(Model model, List<Dataset> datasets, String dimNumber, Set<String> members) {
        Set<String> exist = new HashSet<>(16);
        if (members == null || members.isEmpty()) {
            return exist;
        }
        Map<String, Set<String>> scope = Collections.singletonMap(dimNumber, members);
        for (Dataset dataset : datasets) {
            for (String key : OlapFactTable.query(model.getId(), dataset.getId(), scope).keySet()) {
                exist.add(OlapFactTable.members(key).get(dimNumber));
            }
        }
        return exist;
    }

    /**
     * Whether any of the data sets holds a cell of the metric at a non-detail member (a member
     * with members below it) of another dimension.
     */
    public static boolean existNoDetailData(IModelCacheHelper modelCache, List<Dataset> datasets, String metricNumber) {
        String metric = SysDimensionEnum.Metric.getNumber();
        Map<String, Set<String>> scope = Collections.singletonMap(metric, Collections.singleton(metricNumber));
        Long modelId = modelCache.getModelobj().getId();
        for (Dataset dataset : datasets) {
            for (String cell : OlapFactTable.query(modelId, dataset.getId(), scope).keySet()) {
                for (Map.Entry<String, String> member : OlapFactTable.members(cell).entrySet()) {
                    if (metric.equals(member.getKey())) {
                        continue;
                    }
                    Member found = modelCache.getMember(member.getKey(), 0L, member.getValue());
                    if (found != null && !found.isLeaf()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Adds members to the data sets' cubes. The facts name a cell's members by number, so a cube
     * takes a member as soon as a cell names it: there is nothing to write beforehand.
     */
    public static void addCubeMembers(Model model, List<Dataset> datasets, String dimNumber, List<Member> members, ShrekConfig config) {
    }

    /**
     * Updates a member in the data sets' cubes (its sequence and aggregation). The facts keep the
     * cells as written, by number, and aggregate nothing: there is nothing to change in them.
     */
    public static void updateCubeMember(Model model, List<Dataset> datasets, String dimNumber, Member member, ShrekConfig config) {
    }

    /** Updates a member in one data set's cube: as for several (the facts keep their cells as written). */
    public static void updateCubeMember(Model model, Dataset dataset, String dimNumber, Member member, ShrekConfig config) {
        updateCubeMember(model, Collections.singletonList(dataset), dimNumber, member, config);
    }

    /**
     * An old-style model's parent (a record of the member entity) whose members moved away: the
     * figures stored at it were the sum of what it held, so its cells are cleared in each of the
     * model's data sets.
     */
    public static void clearParentDataNullForEb(Long parentId, String memberModel) {
        DynamicObject parent = QueryServiceHelper.queryOne(memberModel, "id,number,model,dimension.number",
                new QFilter("id", "=", parentId).toArray());
        if (parent == null) {
            return;
        }
        Long modelId = parent.getLong("model");
        Map<String, List<String>> scope = Collections.singletonMap(parent.getString("dimension.number"),
                Collections.singletonList(parent.getString("number")));
        for (Dataset dataset : DatasetServiceHelper.getAllDatasets(modelId)) {
            OlapFactTable.delete(modelId, dataset.getId(), scope);
        }
    }

    /** Drops the cubes of the data sets, with their cells. */
    public static void dropCube(Model model, List<Dataset> datasets) {
        ensureCubeTable();
        for (Dataset dataset : datasets) {
            DB.execute(ROUTE, "DELETE FROM " + CUBE_TABLE + " WHERE fmodelid = ? AND fdatasetid = ?", model.getId(), dataset.getId());
            OlapFactTable.delete(model.getId(), dataset.getId(), new LinkedHashMap<>());
        }
    }

    /** Takes a dimension out of the data set's cube: the cells that name a member of it go. */
    public static void dropCubeDimension(Model model, Dataset dataset, String dimNumber) {
        ensureCubeTable();
        List<String> kept = new ArrayList<>();
        try (DataSet rows = DB.queryDataSet("olapcube", ROUTE, "SELECT fdimensions FROM " + CUBE_TABLE
                + " WHERE fmodelid = ? AND fdatasetid = ?", model.getId(), dataset.getId())) {
            if (rows.hasNext()) {
                String dimensions = rows.next().getString("fdimensions");
                for (String number : dimensions == null ? new String[0] : dimensions.split(",")) {
                    if (!number.isEmpty() && !number.equals(dimNumber)) {
                        kept.add(number);
                    }
                }
                DB.execute(ROUTE, "UPDATE " + CUBE_TABLE + " SET fdimensions = ? WHERE fmodelid = ? AND fdatasetid = ?",
                        String.join(",", kept), model.getId(), dataset.getId());
            }
        }
        List<Map<String, List<String>>> dropped = new ArrayList<>();
        for (String key : OlapFactTable.query(model.getId(), dataset.getId(), new LinkedHashMap<>()).keySet()) {
            Map<String, String> members = OlapFactTable.members(key);
            if (members.containsKey(dimNumber)) {
                Map<String, List<String>> cell = new LinkedHashMap<>();
                members.forEach((dimension, member) -> cell.put(dimension, Collections.singletonList(member)));
                dropped.add(cell);
            }
        }
        for (Map<String, List<String>> cell : dropped) {
            OlapFactTable.delete(model.getId(), dataset.getId(), cell);
        }
    }

    /** Takes the dimensions the data set names (Dataset.addDimension) out of its cube. */
    public static void dropCubeDimensions(Model model, Dataset dataset) {
        for (String dimNumber : dataset.getDimensionList()) {
            dropCubeDimension(model, dataset, dimNumber);
        }
    }

    /** Gives the data set's cube the dimensions the model now gives the data set (the new ones among them). */
    public static void addCubeDimension(Model model, Dataset dataset, List<Long> dimIds, IModelCacheHelper modelCacheHelper, ShrekConfig config) {
        updateCube(model, dataset, modelCacheHelper, config);
    }

    /**
     * Brings the dimension's members to the data sets' cubes (the members given, or all when none):
     * the cells name members by number, so only what is gone matters: with the config's
     * delOlapMember the cells of members the dimension no longer has are deleted.
     */
    public static void updateDimension(Model model, List<Dataset> datasets, String dimNumber, List<Member> members, ShrekConfig config) {
        if (config == null || !config.isDelOlapMember()) {
            return;
        }
        Set<String> numbers = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("epm_dimension", "id,membermodel",
                new QFilter("model", "=", model.getId()).and("number", "=", dimNumber).toArray())) {
            for (DynamicObject member : QueryServiceHelper.query(row.getString("membermodel"), "number",
                    new QFilter("model", "=", model.getId()).and("dimension", "=", row.getLong("id")).toArray())) {
                numbers.add(member.getString("number"));
            }
        }
        for (Dataset dataset : datasets) {
            Set<String> gone = new HashSet<>();
            for (String key : OlapFactTable.query(model.getId(), dataset.getId(), new LinkedHashMap<>()).keySet()) {
                String number = OlapFactTable.members(key).get(dimNumber);
                if (number != null && !numbers.contains(number)) {
                    gone.add(number);
                }
            }
            if (!gone.isEmpty()) {
                OlapFactTable.delete(model.getId(), dataset.getId(), Collections.singletonMap(dimNumber, gone));
            }
        }
    }

    /** A connection to the cube of the model's data set, whose commands compute on its facts. */
    public static OlapConnection getConnection(Model model, Dataset dataset) {
        return new OlapFactConnection(model.getId(), dataset.getId());
    }
}
