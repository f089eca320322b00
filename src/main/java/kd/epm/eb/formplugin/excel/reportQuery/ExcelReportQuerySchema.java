/*
 * Keeps an Excel add-in user's query schemes per model and data set: listing them with their
 * chosen members, reading one scheme's members, saving a scheme with its members and deleting one.
 * Every read, save and delete is limited to the current user's rows, so a user only sees, changes
 * or removes their own schemes. A save refuses a blank or duplicate number, then loads the user's
 * existing scheme or starts a new one, replaces all its entry rows with the request's members, and
 * saves it in one call. getSolutionDimMembers reads members back through getSolutionList, which
 * loads entry rows with the header.
 */
package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolution;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.AdHocSolutionDimMember;
import kd.epm.eb.formplugin.excel.excelEntity.reportQuery.ExcelApiOutput;

/**
 * The query schemes that a user of the Excel add-in keeps for a data set (eb_excelsolution: model,
 * dataset, user, number, name, locked; its entry entryentity: dimension, member, membername).
 * Requests name the model (modelId), data set (dataSetId), scheme (solutionId), whether only the
 * locked one (locked), and for a save the scheme's number, name and members (dimMembers: maps of
 * dimNumber, number, name).
 */
public class ExcelReportQuerySchema {

    static final String ENTITY = "eb_excelsolution";
    /**
     * The entry fields are listed too, so one load brings each scheme's members with it.
     */
    static final String FIELDS = "id,model,dataset,user,number,name,locked,entryentity.dimension,entryentity.member,entryentity.membername";

    /** The user's schemes of the data set (the one named, or only the locked one, if asked). */
    public static List<AdHocSolution> getSolutionList(Map<String, Object> param) {
        // The user condition always applies; model, data set, scheme and locked only narrow it.
        QFilter filter = new QFilter("model", "=", IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_MODELID)))
                .and("user", "=", UserUtils.getUserId());
        long dataSetId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_DATASETID));
        // A zero data set or scheme id counts as not given and adds no condition.
        if (dataSetId != 0L) {
            filter.and("dataset", "=", dataSetId);
        }
        long solutionId = IDUtils.toLong(param.get("solutionId"));
        if (solutionId != 0L) {
            filter.and("id", "=", solutionId);
        }
        // Only a Boolean true counts; a string "true" leaves the locked condition off.
        if (Boolean.TRUE.equals(param.get("locked"))) {
            filter.and("locked", "=", true);
        }
        List<AdHocSolution> list = new ArrayList<>(8);
        // The order by number decides which scheme getSolutionDimMembers takes first.
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, FIELDS, filter.toArray(), "number")) {
            AdHocSolution solution = new AdHocSolution();
            solution.setId(row.getLong("id"));
            solution.setNumber(row.getString("number"));
            solution.setName(row.getString("name"));
            solution.setDataSetId(row.getLong("dataset"));
            solution.setLocked(row.getBoolean("locked"));
            List<AdHocSolutionDimMember> members = new ArrayList<>(8);
            DynamicObjectCollection entries = row.getDynamicObjectCollection("entryentity");
            // A scheme without entry rows gets an empty member list rather than null.
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    AdHocSolutionDimMember member = new AdHocSolutionDimMember();
                    member.setDimNumber(entry.getString("dimension"));
                    member.setNumber(entry.getString("member"));
                    member.setName(entry.getString("membername"));
                    members.add(member);
                }
            }
            solution.setDimMembers(members);
            list.add(solution);
        }
        return list;
    }

    /** The members chosen in the scheme (solutionId); empty when there is none. */
    public static List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param) {
        List<AdHocSolution> solutions = getSolutionList(param);
        // Without solutionId this is the first scheme by number among all of the user's schemes
        // that match the rest of the request.
        return solutions.isEmpty() ? new ArrayList<>(0) : solutions.get(0).getDimMembers();
    }

    /**
     * Saves the scheme (a new one without solutionId) with its members; a number that another of the
     * user's schemes of the data set has is refused. Gives back the scheme's id.
     */
    @SuppressWarnings("unchecked")
    public static ExcelApiOutput saveSolution(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_MODELID));
        Long dataSetId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_DATASETID));
        long solutionId = IDUtils.toLong(param.get("solutionId"));
        String number = (String) param.get("number");
        // A number of only spaces counts as blank.
        if (number == null || number.trim().isEmpty()) {
            return new ExcelApiOutput(false, ResManager.loadKDString("请填写方案编码。", "ExcelReportQuerySchema_0", "epm-eb-formplugin"));
        }
        // The id condition keeps the scheme being edited from clashing with its own number;
        // another of the user's schemes in the same model and data set with this number blocks the
        // save.
        QFilter same = new QFilter("model", "=", modelId).and("dataset", "=", dataSetId).and("user", "=", UserUtils.getUserId())
                .and("number", "=", number).and("id", "!=", solutionId);
        if (BusinessDataServiceHelper.load(ENTITY, "id", same.toArray()).length > 0) {
            return new ExcelApiOutput(false, ResManager.loadKDString("方案编码已存在。", "ExcelReportQuerySchema_1", "epm-eb-formplugin"));
        }
        QFilter own = new QFilter("id", "=", solutionId).and("user", "=", UserUtils.getUserId());
        // The scheme is loaded only when solutionId names one of the user's own; otherwise, id 0
        // included, a new scheme is started, so another user's id never edits that user's scheme.
        DynamicObject solution = solutionId == 0L || BusinessDataServiceHelper.load(ENTITY, "id", own.toArray()).length == 0
                ? null : BusinessDataServiceHelper.loadSingle(solutionId, ENTITY);
        if (solution == null) {
            solution = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        }
        solution.set("model", modelId);
        solution.set("dataset", dataSetId);
        solution.set("user", UserUtils.getUserId());
        solution.set("number", number);
        solution.set("name", param.get("name"));
        solution.set("locked", Boolean.TRUE.equals(param.get("locked")));
        DynamicObjectCollection entries = solution.getDynamicObjectCollection("entryentity");
        // Old entry rows are cleared first, so the saved members are exactly the request's, and a
        // missing dimMembers leaves the scheme with none.
        entries.clear();
        List<Map<String, Object>> dimMembers = (List<Map<String, Object>>) param.get("dimMembers");
        if (dimMembers != null) {
            for (Map<String, Object> dimMember : dimMembers) {
                DynamicObject entry = entries.addNew();
                entry.set("dimension", dimMember.get("dimNumber"));
                entry.set("member", dimMember.get("number"));
                entry.set("membername", dimMember.get("name"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{solution});
        // The id is taken from the saved object and returned to the add-in.
        return new ExcelApiOutput(solution.getPkValue());
    }

    /** Deletes the user's scheme (solutionId). */
    public static ExcelApiOutput deleteSolution(Map<String, Object> param) {
        // With the user condition, an unknown id or another user's scheme deletes nothing and is
        // reported as missing.
        int deleted = DeleteServiceHelper.delete(ENTITY, new QFilter("id", "=", IDUtils.toLong(param.get("solutionId")))
                .and("user", "=", UserUtils.getUserId()).toArray());
        if (deleted == 0) {
            return new ExcelApiOutput(false, ResManager.loadKDString("方案不存在或已被删除。", "ExcelReportQuerySchema_2", "epm-eb-formplugin"));
        }
        return new ExcelApiOutput(true, null);
    }
}
