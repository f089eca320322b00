package kd.epm.eb.formplugin.excel.reportQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;

/** The F7 of the report query of the Excel client: the member list of a data set's dimension. */
public class ExcelReportQueryDesigner {

    /**
     * The F7 event that lists the members of the dimension (number f7Key) of the model: a list of
     * the dimension's member form (eb_viewmember for a dimension with views, filtered by the view
     * that the data set's business model uses), filtered by model and dimension. The view's id is
     * put in outParams under viewId.
     */
    public BeforeF7SelectEvent getF7Select(Long modelId, Long dataSetId, String f7Key, Map<String, Long> outParams) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        if (modelCache.getDimension(f7Key) == null) {
            return null;
        }
        String dimNumber = modelCache.getDimension(f7Key).getNumber();
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("model", "=", modelId));
        filters.add(new QFilter("dimension.number", "=", dimNumber));
        ListShowParameter showParameter = new ListShowParameter();
        if (View.NoViewDimNums.contains(dimNumber)) {
            showParameter.setBillFormId(SysDimensionEnum.getMemberTreemodelByNumberIgnoreCase(dimNumber));
        } else {
            Long viewId = modelCache.getViewByDataSetAndDimNumber(dataSetId, dimNumber);
            outParams.put("viewId", viewId);
            showParameter.setBillFormId(viewId == null || viewId == 0L
                    ? SysDimensionEnum.getMemberTreemodelByNumberIgnoreCase(dimNumber) : "eb_viewmember");
            if (viewId != null && viewId != 0L) {
                filters.add(new QFilter("view", "=", viewId));
            }
        }
        showParameter.setLookUp(true);
        showParameter.setListFilterParameter(new ListFilterParameter(filters, "dseq"));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, 0, null);
        event.setFormShowParameter(showParameter);
        return event;
    }
}
