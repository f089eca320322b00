package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;

/** The cube's values for the report query of the Excel add-in. */
public class ExcelQueryOlap {

    /**
     * The cells with data among the combinations of the members asked for (members: dimension
     * number to member numbers), under "cells": each its members and value.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> queryOlapValue(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_MODELID));
        Long dataSetId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_DATASETID));
        Map<String, Set<String>> queryInfo = new LinkedHashMap<>(16);
        Map<String, List<String>> members = (Map<String, List<String>>) param.get("members");
        if (members != null) {
            members.forEach((dimNumber, numbers) -> queryInfo.put(dimNumber, new LinkedHashSet<>(numbers)));
        }
        List<Map<String, Object>> cells = new ArrayList<>(16);
        for (BGCell cell : OlapCommService.getInstance().queryList(new QueryRequest(modelId, dataSetId, queryInfo))) {
            Map<String, Object> item = new LinkedHashMap<>(2);
            item.put("members", cell.getMemberMap());
            item.put("value", cell.getValue());
            cells.add(item);
        }
        Map<String, Object> result = new LinkedHashMap<>(1);
        result.put("cells", cells);
        return result;
    }

    /** The numbers of the data set's dimensions, in their order. */
    public List<String> getDimSeq(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_MODELID));
        Long dataSetId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_DATASETID));
        String[] numbers = ModelCacheContext.getOrCreate(modelId).getDimensionNums(dataSetId);
        return numbers == null ? new ArrayList<>(0) : new ArrayList<>(Arrays.asList(numbers));
    }
}
