package kd.epm.eb.common.examine.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;

/** Texts of the examine check reports. */
public class ExamineReportUtils {

    /**
     * The dimension range of a check result as it reads: "dimension name: member name" for each
     * dimension of the range (dimension number to member number), joined by "; ". A dimension or
     * member that the model no longer has shows its number.
     */
    public static String getDimRangeString(Map<String, String> rangeMap, IModelCacheHelper modelCacheHelper) {
        List<String> parts = new ArrayList<>(rangeMap.size());
        for (Map.Entry<String, String> entry : rangeMap.entrySet()) {
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            Member member = dimension == null ? null : dimension.getMember(entry.getValue());
            parts.add((dimension == null ? entry.getKey() : dimension.getName()) + ": "
                    + (member == null ? entry.getValue() : member.getName()));
        }
        return String.join("; ", parts);
    }

    /**
     * The groups of members whose cells did not pass the check: the result's field "nopassmembers",
     * a JSON list of {"dimNums": [dimension numbers], "memberKeys": [[a member of each dimension], ...]}.
     */
    public static List<ExamineCheckMemGroup> getNoPassMemberGroupV1(ExamineCheckReportV1 report) {
        List<ExamineCheckMemGroup> groups = new ArrayList<>();
        if (report == null || report.getId() == null) {
            return groups;
        }
        DynamicObject row = QueryServiceHelper.queryOne("eb_examine_result_report", "id,nopassmembers",
                new QFilter[]{new QFilter("id", "=", report.getId())});
        String json = row == null ? null : row.getString("nopassmembers");
        if (json == null || json.trim().isEmpty()) {
            return groups;
        }
        JSONArray array = JSON.parseArray(json);
        for (int i = 0; i < array.size(); i++) {
            JSONObject group = array.getJSONObject(i);
            JSONArray dimNums = group.getJSONArray("dimNums");
            Map<String, Integer> dimIndex = new LinkedHashMap<>();
            for (int d = 0; dimNums != null && d < dimNums.size(); d++) {
                dimIndex.put(dimNums.getString(d), d);
            }
            group.put("dimIndex", dimIndex);
            groups.add(JSON.parseObject(group.toJSONString(), ExamineCheckMemGroup.class, Feature.SupportNonPublicField));
        }
        return groups;
    }
}
