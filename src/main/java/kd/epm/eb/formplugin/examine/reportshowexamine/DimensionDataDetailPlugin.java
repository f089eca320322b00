/*
 * Fills the "entryentity" grid with one row per dimension member named in the "allDimNum"
 * parameter, showing the dimension name, a non-leaf flag, the member name, its short name and its
 * number. Members are resolved through the model cache for the "modelId" and "dataSetId"
 * parameters, using the view id given per dimension in the "dimensionView" JSON. Rows follow the
 * dataset's dimension order, not the order of the parameter map.
 */
package kd.epm.eb.formplugin.examine.reportshowexamine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 维度检查结果详情
 *
 */
public class DimensionDataDetailPlugin extends AbstractFormPlugin {

    public DimensionDataDetailPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        pageRefresh();
    }

    private void pageRefresh() {
        // Registers this page id in the parent's cache under "dimChildPageId". This happens before
        // the empty check, so the parent can reach this page even when no rows are shown.
        getView().getParentView().getPageCache().put("dimChildPageId", this.getView().getPageId());
        Map<String, String> allDimNum = getAllDimNum();
        if (CollectionUtils.isEmpty(allDimNum)) {
            return;
        }
        //维度视图
        Map<String, Long> dimensionView = getDimensionView();
        Long modelId = getModelId();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Long dataSetId = getDatasetId();
        List<Dimension> dimensionList = modelCacheHelper.getDimensionList( dataSetId);

        IDataModel dataModel = getModel();
        //清空表格数据
        dataModel.deleteEntryData("entryentity");
        //开始创建新行
        dataModel.beginInit();
        // One row is created per entry in allDimNum, and i advances only when a member is found.
        // Rows therefore fill from the top, and rows for unresolved members stay blank at the end.
        int[] rows = this.getModel().batchCreateNewEntryRow("entryentity", allDimNum.size());
        int i = 0;
        for (Dimension dimension : dimensionList) {
            String dimensionNumber = dimension.getNumber();
            String memberNumber = allDimNum.get(dimensionNumber);
            Long viewId = dimensionView.get(dimensionNumber);
            // Dimensions whose member cannot be resolved from the cache are skipped without using
            // a row.
            Member member = modelCacheHelper.getMember(dimensionNumber, viewId, memberNumber);
            if(member == null){
                continue;
            }
            //维度
            this.getModel().setValue("dimension", member.getDimension().getName(), rows[i]);
            boolean leaf = member.isLeaf();
            if (!leaf) {
                dataModel.setValue("notleaf", ResManager.loadKDString("是", "DimensionDataDetailPlugin_1", "epm-eb-formplugin", new Object[0]), rows[i]);
            }
            //成员
            dataModel.setValue("member", member.getName(), rows[i]);
            //成员简称
            String simpleName = member.getSimpleName();
            // A blank short name falls back to the full member name.
            if (StringUtils.isBlank(simpleName)){
                simpleName = member.getName();
            }
            dataModel.setValue("membersimplename", simpleName, rows[i]);
            //成员代码
            dataModel.setValue("membernum", memberNumber, rows[i]);
            i++;
        }
        dataModel.endInit();
        getView().updateView("entryentity");
    }

    private Map<String, String> getAllDimNum() {
        return (Map<String, String>) this.getView().getFormShowParameter().getCustomParam("allDimNum");
    }

    private Map<String, Long> getDimensionView() {
        JSONObject jsonObject = JSON.parseObject((String) this.getView().getFormShowParameter().getCustomParam("dimensionView"));

        // JSON values are parsed through their string form, so both numbers and numeric strings
        // become Long view ids.
        return jsonObject.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> Long.parseLong(v.getValue().toString()), (o1, o2) ->
                o2));

    }

    @Override
    public Long getModelId() {
        // Returns null when the "modelId" parameter is absent, with no default value.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        return modelId;
    }

    public Long getDatasetId() {
        Long dataSetId = (Long) this.getView().getFormShowParameter().getCustomParam("dataSetId");
        return dataSetId;
    }
}
