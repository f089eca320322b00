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
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;

/**
 * Reads the results of examine checks of reports (eb_examine_result_report).
 */
public class ExamineReportUtils {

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
