/*
 * Answers two lookups for an Excel report-query client from a parameter map holding a model id, a
 * dataset id and an F7 key. One lists the ids of the dimensions a dataset uses, read from the
 * model cache. The other asks the designer for the F7 select event it would build for the key. It
 * drops the view, offset-source and show-self filters from that event's list filter. It runs the
 * remaining filters against the member form and returns the distinct member numbers in the order
 * they are read.
 */
package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

public class ExcelReportQuery {

    /**
     * F7Key is read with toString, so a map without that key throws NullPointerException.
     * out_params is handed to getF7Select to fill and is then passed on to queryScope.
     */
    public List<String> getReportQueryF7Scope(Map<String, Object> param){
        Long modelId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_MODELID));
        Long dataSetId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_DATASETID));
        String F7Key = param.get(ExcelReportQueryCommon.KEY_F7Key).toString();
        Map<String, Long> out_params = new HashMap<>(16);
        BeforeF7SelectEvent event = new ExcelReportQueryDesigner().getF7Select(modelId, dataSetId, F7Key, out_params);
        return queryScope(modelId, F7Key, event, out_params);
    }

    /**
     * Returns null when the model cache or the dataset's dimension list is absent, and an empty
     * list when the dataset has no dimensions, so callers must tell these cases apart.
     */
    public List<Long> getDimenstionsByDataSet(Map<String, Object> param){
        Long modelId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_MODELID));
        Long dataSetId = IDUtils.toLong(param.get(ExcelReportQueryCommon.KEY_DATASETID));
        IModelCacheHelper mocalCache = ModelCacheContext.getOrCreate(modelId);
        if(mocalCache == null) {
            return null;
        }
        List<Dimension> dimens = mocalCache.getDimensionList(dataSetId);
        if(dimens == null) {
            return null;
        }
        List<Long> returns = new ArrayList<>(16);
        dimens.forEach(e->{
            returns.add(e.getId());
        });
        return returns;
    }


    /**
     * Returns true with no params or no query result. Otherwise it adds the dimension number of
     * each of the model's dimension views with source "0" to dimensions, and returns false at the
     * first row whose id equals params' viewId and whose usage is "0". For example, with viewId 5
     * and rows (3,"1") then (5,"0"), both numbers are added and false is returned on the second
     * row. Rows after a match are never added.
     */
    private boolean queryDimensions(Long modelId, Set<String> dimensions, Map<String, Long> params){
        Long viewId = 0L;
        if(params == null || params.size() == 0){
            return true;
        }
        else {
            viewId = params.get("viewId");
            QFilter qFilter = new QFilter("model", "=", modelId);
            qFilter.and("source", "=", "0");
            DynamicObjectCollection query = QueryServiceHelper.query("eb_dimensionview", "id,usage,dimension.number", qFilter.toArray());
            if (query == null) {
                return true;
            } else {
                for (DynamicObject q : query) {
                    dimensions.add(q.getString("dimension.number"));
                    if(viewId.compareTo(q.getLong("id")) == 0 && q.getString("usage").compareTo("0") == 0){
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /**
     * Returns null when there is no event, no show parameter or no list filter parameter. The show
     * parameter is cast to ListShowParameter, so any other kind throws ClassCastException.
     */
    private List<String> queryScope(Long modelId, String F7Key, BeforeF7SelectEvent event, Map<String, Long> params){
        if(event == null || event.getFormShowParameter() == null){
            return null;
        }
        else {
            Set<String> returns = new LinkedHashSet<>(16);
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            if(listShowParameter.getListFilterParameter() == null){
                return null;
            }
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            //去掉视图、偏移来源和显示自身的过滤条件
            Iterator<QFilter> iterator = filters.iterator();
            while (iterator.hasNext()){
                QFilter next = iterator.next();
                if(next.getProperty().toUpperCase().compareTo("VIEW") == 0){
                    iterator.remove();
                    continue;
                }
                if(next.getProperty().toUpperCase().compareTo("OFFSETSOURCE") == 0){
                    iterator.remove();
                    continue;
                }
                if(next.getProperty().toUpperCase().compareTo("SHOWSELF") == 0){
                    iterator.remove();
                    continue;
                }
            }
            // The SysDimensionEnum lookup is kept only for keys listed in View.NoViewDimNums. Any
            // other key replaces it with eb_viewmember.
            String formId = SysDimensionEnum.getMemberTreemodelByNumberIgnoreCase(F7Key);
            //没有视图的维度从维度成员里取，其余从eb_viewmember里取
            if(!View.NoViewDimNums.contains(F7Key)){
                formId = "eb_viewmember";
            }
            // try-with-resources closes the DataSet even when reading fails. Numbers go into a
            // LinkedHashSet, so a number repeated across rows is kept once, at its first position.
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), formId, "id,number ",
                    filters.toArray(new QFilter[] {}), null)){
                if(dataSet != null){
                    while (dataSet.hasNext()){
                        Row row = dataSet.next();
                        String number = row.getString("number");
                        returns.add(number);
                    }
                }
            }
            return new ArrayList<>(returns);
        }
    }
}
